// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config;

import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.builders.AbstractConfigurationBuilder;

public interface ConfigurationBuilder {

  void configure(MuleContext muleContext) throws ConfigurationException;

  void addServiceConfigurator(ServiceConfigurator serviceConfigurator);

  static ConfigurationBuilder getMinimalConfigurationBuilder() {
    return new AbstractConfigurationBuilder() {

      @Override
      protected void doConfigure(MuleContext muleContext) {}
    };
  }
}
