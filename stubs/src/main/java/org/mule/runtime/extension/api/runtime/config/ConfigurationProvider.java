// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.runtime.config;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;

public interface ConfigurationProvider {

  String getName();

  ConfigurationInstance get(Event event);

  ExtensionModel getExtensionModel();

  ConfigurationModel getConfigurationModel();
}
