// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.discoverer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;
import org.mule.runtime.module.service.api.manager.ServiceRegistry;

public interface ServiceDiscoverer {

  static ServiceDiscoverer create(ServiceProviderDiscoverer serviceProviderDiscoverer, ServiceRegistry serviceRegistry,
                                  BiFunction<Service, ServiceAssembly, Service> serviceWrapper) {
    return () -> {
      List<Service> services = new ArrayList<>();
      for (ServiceAssembly assembly : serviceProviderDiscoverer.discover()) {
        Thread currentThread = Thread.currentThread();
        ClassLoader contextClassLoader = currentThread.getContextClassLoader();
        Service service;
        try {
          currentThread.setContextClassLoader(assembly.getClassLoader());
          service = ((Supplier<Service>) assembly.getServiceProvider()).get();
        } finally {
          currentThread.setContextClassLoader(contextClassLoader);
        }
        Service wrappedService = serviceWrapper.apply(service, assembly);
        serviceRegistry.register(wrappedService);
        services.add(wrappedService);
      }
      return services;
    };
  }

  List<Service> discoverServices() throws ServiceResolutionError;
}
