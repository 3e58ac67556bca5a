// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public class DefaultConnectionManager implements ConnectionManager {

  private final Map<Object, ConnectionProvider<?>> bindings = new ConcurrentHashMap<>();

  @Override
  public <C> void bind(Object config, ConnectionProvider<C> connectionProvider) {
    bindings.put(config, connectionProvider);
  }

  @Override
  public boolean hasBinding(Object config) {
    return bindings.containsKey(config);
  }

  @Override
  public void unbind(Object config) {
    bindings.remove(config);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <C> ConnectionHandler<C> getConnection(Object config) throws ConnectionException {
    ConnectionProvider<C> provider = (ConnectionProvider<C>) bindings.get(config);
    if (provider == null) {
      throw new ConnectionException("No connection provider is bound to " + config);
    }
    // Each call gets a new handler that connects on first use and disconnects on release, whereas
    // the Mule runtime applies the provider's pooling, caching or unmanaged strategy.
    return new DefaultConnectionHandler<>(provider);
  }

  @Override
  public <C> ConnectionValidationResult testConnectivity(ConnectionProvider<C> connectionProvider) {
    // Every testConnectivity overload throws here, whereas the Mule runtime's manager validates
    // the connection and returns the result.
    throw new UnsupportedOperationException("testConnectivity");
  }

  @Override
  public <C> ConnectionValidationResult testConnectivity(C connection, ConnectionHandler<C> connectionHandler) {
    throw new UnsupportedOperationException("testConnectivity");
  }

  @Override
  public ConnectionValidationResult testConnectivity(ConfigurationInstance configurationInstance) {
    throw new UnsupportedOperationException("testConnectivity");
  }

  @Override
  public ConnectionValidationResult testConnectivity(ConfigurationInstance configurationInstance, boolean force) {
    throw new UnsupportedOperationException("testConnectivity");
  }

  private static class DefaultConnectionHandler<C> implements ConnectionHandler<C> {

    private final ConnectionProvider<C> provider;
    private C connection;

    DefaultConnectionHandler(ConnectionProvider<C> provider) {
      this.provider = provider;
    }

    @Override
    public synchronized C getConnection() throws ConnectionException {
      if (connection == null) {
        connection = provider.connect();
      }
      return connection;
    }

    @Override
    public synchronized void release() {
      if (connection != null) {
        provider.disconnect(connection);
        connection = null;
      }
    }
  }
}
