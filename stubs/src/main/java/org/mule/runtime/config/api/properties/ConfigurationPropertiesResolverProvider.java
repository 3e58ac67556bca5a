// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.config.api.properties;

import org.mule.runtime.api.component.ConfigurationProperties;

@FunctionalInterface
public interface ConfigurationPropertiesResolverProvider extends ConfigurationProperties {

  ConfigurationPropertiesResolver getConfigurationPropertiesResolver();

  static ConfigurationPropertiesResolverProvider fromResolver(ConfigurationPropertiesResolver resolver) {
    return () -> resolver;
  }
}
