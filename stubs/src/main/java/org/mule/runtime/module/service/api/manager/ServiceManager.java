// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.manager;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.module.service.api.discoverer.ServiceDiscoverer;
import org.mule.runtime.module.service.api.discoverer.ServiceResolutionError;

public interface ServiceManager {

  static ServiceManager create(ServiceDiscoverer serviceDiscoverer) {
    List<Service> services = new ArrayList<>();
    return new ServiceManager() {

      @Override
      public List<Service> getServices() {
        return services;
      }

      @Override
      public void start() throws MuleException {
        try {
          services.addAll(serviceDiscoverer.discoverServices());
        } catch (ServiceResolutionError e) {
          throw new MuleRuntimeException(e);
        }
        for (Service service : services) {
          if (service instanceof Startable) {
            ((Startable) service).start();
          }
        }
      }

      @Override
      public void stop() throws MuleException {
        for (int i = services.size() - 1; i >= 0; i--) {
          if (services.get(i) instanceof Stoppable) {
            ((Stoppable) services.get(i)).stop();
          }
        }
        services.clear();
      }
    };
  }

  List<Service> getServices();

  void start() throws MuleException;

  void stop() throws MuleException;
}
