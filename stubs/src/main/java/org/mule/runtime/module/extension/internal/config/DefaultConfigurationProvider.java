// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.privileged.registry.LegacyRegistryUtils;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.module.extension.api.loader.ImplementingTypeModelProperty;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSet;
import org.mule.runtime.module.extension.api.runtime.resolver.ValueResolvingContext;
import org.mule.runtime.module.extension.internal.ComponentInstances;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConfigurationProvider implements ConfigurationProvider, Stoppable, Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConfigurationProvider.class);

  private final String name;
  private final ExtensionModel extensionModel;
  private final ConfigurationModel configurationModel;
  private final ResolverSet resolverSet;
  private final ConnectionProviderValueResolver<?> connectionProviderResolver;
  private final MuleContext muleContext;
  private final Map<Map<String, Object>, ConfigurationInstance> instances = new ConcurrentHashMap<>();

  public DefaultConfigurationProvider(String name, ExtensionModel extensionModel, ConfigurationModel configurationModel,
                                      ResolverSet resolverSet, ConnectionProviderValueResolver<?> connectionProviderResolver,
                                      MuleContext muleContext) {
    this.name = name;
    this.extensionModel = extensionModel;
    this.configurationModel = configurationModel;
    this.resolverSet = resolverSet;
    this.connectionProviderResolver = connectionProviderResolver;
    this.muleContext = muleContext;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ExtensionModel getExtensionModel() {
    return extensionModel;
  }

  @Override
  public ConfigurationModel getConfigurationModel() {
    return configurationModel;
  }

  @Override
  public ConfigurationInstance get(Event event) {
    // The event is not used: parameters resolve against an empty binding context, so a new
    // configuration instance appears only when the resolved values change. Mule's dynamic
    // configurations evaluate their expressions against the given event and expire idle instances
    // under an expiration policy, whereas here instances stay in the map until dispose.
    ValueResolvingContext context = new ValueResolvingContext(BindingContext.builder().build());
    return instances.computeIfAbsent(resolverSet.resolve(context).asMap(), values -> createInstance(values, context));
  }

  private ConfigurationInstance createInstance(Map<String, Object> values, ValueResolvingContext context) {
    Object value = configurationModel.getModelProperty(ImplementingTypeModelProperty.class).isPresent()
        ? ComponentInstances.instantiate(configurationModel, values)
        : values;
    ConnectionProvider<?> connectionProvider;
    try {
      connectionProvider = connectionProviderResolver.resolve(context).getFirst();
      if (connectionProvider != null) {
        LifecycleUtils.initialiseIfNeeded(connectionProvider, true, muleContext);
        LifecycleUtils.startIfNeeded(connectionProvider);
        connectionManager().bind(value, connectionProvider);
      }
    } catch (MuleException e) {
      throw new MuleRuntimeException(e);
    }
    return new ConfigurationInstance() {

      @Override
      @SuppressWarnings("unchecked")
      public <C> Optional<ConnectionProvider<C>> getConnectionProvider() {
        return Optional.ofNullable((ConnectionProvider<C>) connectionProvider);
      }

      @Override
      public Object getValue() {
        return value;
      }
    };
  }

  @Override
  public void stop() throws MuleException {
    for (ConfigurationInstance instance : instances.values()) {
      LifecycleUtils.stopIfNeeded(instance.getConnectionProvider().orElse(null));
    }
  }

  @Override
  public void dispose() {
    instances.values().forEach(instance -> {
      connectionManager().unbind(instance.getValue());
      LifecycleUtils.disposeIfNeeded(instance.getConnectionProvider().orElse(null), LOGGER);
    });
    instances.clear();
  }

  private ConnectionManager connectionManager() {
    return LegacyRegistryUtils.lookupObject(muleContext, ConnectionManager.class);
  }
}
