// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.extension;

import java.util.Optional;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;

public interface ExtensionManager {

  void registerExtension(ExtensionModel extensionModel);

  Optional<ExtensionModel> getExtension(String extensionName);

  void registerConfigurationProvider(ConfigurationProvider configurationProvider);

  void unregisterConfigurationProvider(ConfigurationProvider configurationProvider);

  Optional<ConfigurationProvider> getConfigurationProvider(String configurationProviderName);
}
