// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.service.Service;

public interface ServiceRegistry {

  static ServiceRegistry create() {
    List<Service> services = new ArrayList<>();
    return new ServiceRegistry() {

      @Override
      public void register(Service service) {
        services.add(service);
      }

      @Override
      public void unregister(Class<?> serviceContract) {
        services.removeIf(serviceContract::isInstance);
      }

      @Override
      public <S extends Service> Optional<S> getService(Class<S> serviceInterface) {
        return services.stream().filter(serviceInterface::isInstance).map(serviceInterface::cast).findFirst();
      }

      @Override
      public Collection<Service> getAllServices() {
        return new ArrayList<>(services);
      }
    };
  }

  void register(Service service);

  void unregister(Class<?> serviceContract);

  <S extends Service> Optional<S> getService(Class<S> serviceInterface);

  Collection<Service> getAllServices();
}
