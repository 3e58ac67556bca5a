// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.service.config;

import java.util.Arrays;
import java.util.List;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.service.Service;

public class ContainerServiceConfigurator implements ServiceConfigurator {

  private final List<Service> services;

  public ContainerServiceConfigurator(List<Service> services) {
    this.services = services;
  }

  @Override
  public void configure(CustomizationService customizationService) {
    for (Service service : services) {
      String serviceId = Arrays.stream(service.getClass().getInterfaces())
          .filter(Service.class::isAssignableFrom)
          .map(Class::getName)
          .findFirst()
          .orElse(service.getClass().getName());
      customizationService.registerCustomServiceImpl(serviceId, service);
    }
  }
}
