// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.config.custom;

import java.util.Optional;
import java.util.function.Consumer;

public interface CustomizationService {

  <T> void interceptDefaultServiceImpl(String serviceId, Consumer<ServiceInterceptor<T>> serviceInterceptor);

  void registerCustomServiceImpl(String serviceId, Object serviceImpl);

  interface ServiceInterceptor<T> {

    Optional<T> getDefaultServiceImpl();

    void overrideServiceImpl(T newServiceImpl);

    void remove();
  }
}
