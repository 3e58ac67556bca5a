// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config.builders;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationBuilder;
import org.mule.runtime.core.api.config.ConfigurationException;

public abstract class AbstractConfigurationBuilder implements ConfigurationBuilder {

  private final List<ServiceConfigurator> serviceConfigurators = new ArrayList<>();

  @Override
  public void configure(MuleContext muleContext) throws ConfigurationException {
    try {
      doConfigure(muleContext);
    } catch (Exception e) {
      throw new ConfigurationException(e);
    }
    serviceConfigurators.forEach(configurator -> configurator.configure(muleContext.getCustomizationService()));
  }

  @Override
  public void addServiceConfigurator(ServiceConfigurator serviceConfigurator) {
    serviceConfigurators.add(serviceConfigurator);
  }

  protected abstract void doConfigure(MuleContext muleContext) throws Exception;
}
