/*
 * Routes calls made on a proxy to a user-supplied service: zero-argument start and stop are
 * intercepted and reach the service only through Startable or Stoppable, while every other call is
 * forwarded reflectively.
 */
package org.mule.framework.internal.service;

import static org.mule.framework.internal.service.SharedServiceLifecycleProxyInvocationHandler.isLifecycleMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.module.service.api.manager.ServiceRegistry;

/**
 * Handles the lifecycle of a {@link Service} given by the user: it is started and stopped only if it implements
 * {@link Startable} or {@link Stoppable}.
 */
public class CustomServiceLifecycleProxyInvocationHandler implements InvocationHandler {

  private final Service service;

  public <S extends Service> CustomServiceLifecycleProxyInvocationHandler(ServiceRegistry serviceRegistry,
                                                                         Class<S> serviceInterface, S service) {
    this.service = service;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // No count of callers is kept, so each start call on the proxy starts the service again,
    // unlike the shared handler.
    if (isLifecycleMethod(method, "start")) {
      if (service instanceof Startable) {
        ((Startable) service).start();
      }
      return null;
    }
    if (isLifecycleMethod(method, "stop")) {
      if (service instanceof Stoppable) {
        ((Stoppable) service).stop();
      }
      return null;
    }

    try {
      return method.invoke(service, args);
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper so the proxy's caller sees the exception the service itself
      // threw.
      throw e.getCause();
    }
  }
}
