// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.manager;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.extension.ExtensionManager;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExtensionManager implements ExtensionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultExtensionManager.class);

  private final MuleContext muleContext;
  private final Map<String, ExtensionModel> extensions = new ConcurrentHashMap<>();
  private final Map<String, ConfigurationProvider> configurationProviders = new ConcurrentHashMap<>();

  public DefaultExtensionManager(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  @Override
  public void registerExtension(ExtensionModel extensionModel) {
    extensions.put(extensionModel.getName(), extensionModel);
  }

  @Override
  public Optional<ExtensionModel> getExtension(String extensionName) {
    return Optional.ofNullable(extensions.get(extensionName));
  }

  @Override
  public void registerConfigurationProvider(ConfigurationProvider configurationProvider) {
    try {
      LifecycleUtils.initialiseIfNeeded(configurationProvider, true, muleContext);
      LifecycleUtils.startIfNeeded(configurationProvider);
    } catch (MuleException e) {
      throw new MuleRuntimeException(e);
    }
    configurationProviders.put(configurationProvider.getName(), configurationProvider);
  }

  @Override
  public void unregisterConfigurationProvider(ConfigurationProvider configurationProvider) {
    configurationProviders.remove(configurationProvider.getName());
    try {
      LifecycleUtils.stopIfNeeded(configurationProvider);
    } catch (MuleException e) {
      LOGGER.warn("Could not stop configuration " + configurationProvider.getName(), e);
    }
    LifecycleUtils.disposeIfNeeded(configurationProvider, LOGGER);
  }

  @Override
  public Optional<ConfigurationProvider> getConfigurationProvider(String configurationProviderName) {
    return Optional.ofNullable(configurationProviders.get(configurationProviderName));
  }
}
