// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.mule.runtime.api.config.custom.CustomizationService;

public class DefaultCustomizationService implements CustomizationService {

  private final Map<String, List<Consumer<ServiceInterceptor<Object>>>> interceptors = new LinkedHashMap<>();
  private final Map<String, Object> customServices = new LinkedHashMap<>();

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> void interceptDefaultServiceImpl(String serviceId, Consumer<ServiceInterceptor<T>> serviceInterceptor) {
    interceptors.computeIfAbsent(serviceId, id -> new ArrayList<>()).add((Consumer) serviceInterceptor);
  }

  @Override
  public void registerCustomServiceImpl(String serviceId, Object serviceImpl) {
    customServices.put(serviceId, serviceImpl);
  }

  public void applyTo(Map<String, Object> services) {
    interceptors.forEach((serviceId, serviceInterceptors) -> serviceInterceptors.forEach(interceptor -> {
      Optional<Object> defaultServiceImpl = Optional.ofNullable(services.get(serviceId));
      interceptor.accept(new ServiceInterceptor<Object>() {

        @Override
        public Optional<Object> getDefaultServiceImpl() {
          return defaultServiceImpl;
        }

        @Override
        public void overrideServiceImpl(Object newServiceImpl) {
          services.put(serviceId, newServiceImpl);
        }

        @Override
        public void remove() {
          services.remove(serviceId);
        }
      });
    }));
    services.putAll(customServices);
  }
}
