// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.metadata;

import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public class DefaultMetadataContext implements MetadataContext {

  private final Supplier<Optional<ConfigurationInstance>> configurationSupplier;
  private final ConnectionManager connectionManager;
  private final Optional<ScopeOutputMetadataContext> scopeOutputMetadataContext;
  private final Optional<RouterOutputMetadataContext> routerOutputMetadataContext;
  private ConnectionHandler<?> connectionHandler;

  public DefaultMetadataContext(Supplier<Optional<ConfigurationInstance>> configurationSupplier,
                                ConnectionManager connectionManager,
                                Optional<ScopeOutputMetadataContext> scopeOutputMetadataContext,
                                Optional<RouterOutputMetadataContext> routerOutputMetadataContext) {
    this.configurationSupplier = configurationSupplier;
    this.connectionManager = connectionManager;
    this.scopeOutputMetadataContext = scopeOutputMetadataContext;
    this.routerOutputMetadataContext = routerOutputMetadataContext;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <C> Optional<C> getConfig() {
    return configurationSupplier.get().map(instance -> (C) instance.getValue());
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <C> Optional<C> getConnection() throws ConnectionException {
    Optional<Object> config = getConfig();
    if (!config.isPresent()) {
      return Optional.empty();
    }
    if (connectionHandler == null) {
      connectionHandler = connectionManager.getConnection(config.get());
    }
    return Optional.of((C) connectionHandler.getConnection());
  }

  public synchronized void release() {
    if (connectionHandler != null) {
      connectionHandler.release();
      connectionHandler = null;
    }
  }

  @Override
  public Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext() {
    return scopeOutputMetadataContext;
  }

  @Override
  public Optional<RouterOutputMetadataContext> getRouterOutputMetadataContext() {
    return routerOutputMetadataContext;
  }
}
