// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.properties.api;

import java.util.Optional;

public interface ConfigurationPropertiesProvider {

  Optional<ConfigurationProperty> provide(String key);

  String getDescription();
}
