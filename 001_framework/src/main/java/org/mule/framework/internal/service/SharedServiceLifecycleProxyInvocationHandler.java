/*
 * Counts how many frameworks have started one shared service through its proxy: the first start
 * call runs Startable.start, and only the stop that brings the count back to zero runs
 * Stoppable.stop, unless the static keepServicesAlive flag is set. Other proxy calls are forwarded
 * reflectively. Both lifecycle and forwarded calls run with the service's class loader as the
 * thread context class loader, restored afterwards. forceStop ends this regardless of the count.
 */
package org.mule.framework.internal.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.service.api.manager.ServiceRegistry;

/**
 * Handles the lifecycle of a {@link Service} shared by all the frameworks: it is started by the first framework that starts
 * it and stopped by the last one that stops it.
 */
public class SharedServiceLifecycleProxyInvocationHandler implements InvocationHandler {

  /**
   * Static and volatile, so one setting applies to every handler and is seen across threads; it is
   * read only when the count reaches zero in stop.
   */
  private static volatile boolean keepServicesAlive = false;

  private final ServiceRegistry serviceRegistry;
  private final Class<?> serviceContract;
  private final ArtifactClassLoader serviceClassLoader;
  private final Service service;

  /**
   * Guarded by this handler's monitor through the synchronized start, stop and forceStop.
   */
  private int references;
  private boolean started;

  public SharedServiceLifecycleProxyInvocationHandler(ServiceRegistry serviceRegistry, Class<?> serviceContract,
                                                      ArtifactClassLoader serviceClassLoader, Service service) {
    this.serviceRegistry = serviceRegistry;
    this.serviceContract = serviceContract;
    this.serviceClassLoader = serviceClassLoader;
    this.service = service;
  }

  /**
   * @param keep whether the services are kept started after the last framework using them is closed.
   */
  public static void keepServicesAlive(boolean keep) {
    keepServicesAlive = keep;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (isLifecycleMethod(method, "start")) {
      start();
      return null;
    }
    if (isLifecycleMethod(method, "stop")) {
      stop();
      return null;
    }

    Thread currentThread = Thread.currentThread();
    ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    currentThread.setContextClassLoader(serviceClassLoader.getClassLoader());
    try {
      return method.invoke(service, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  private synchronized void start() throws MuleException {
    // Counted before starting, so if the service's start throws, the count stays raised while
    // started stays false and the next start tries again.
    references++;
    if (!started) {
      doLifecycle(true);
      started = true;
    }
  }

  private synchronized void stop() throws MuleException {
    // The guard keeps the count from going negative when stop is called more often than start.
    // Example: two starts give 2, one stop leaves 1 with the service running, and the second stop
    // gives 0 and stops it.
    if (references > 0) {
      references--;
    }
    if (references == 0 && started && !keepServicesAlive) {
      doLifecycle(false);
      started = false;
    }
  }

  /**
   * Stops the service regardless of the frameworks using it, and releases it.
   */
  public synchronized void forceStop() throws MuleException {
    references = 0;
    // The finally block unregisters the contract and disposes the class loader even if stopping
    // the service throws.
    try {
      if (started) {
        doLifecycle(false);
        started = false;
      }
    } finally {
      serviceRegistry.unregister(serviceContract);
      serviceClassLoader.dispose();
    }
  }

  private void doLifecycle(boolean start) throws MuleException {
    Thread currentThread = Thread.currentThread();
    ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    currentThread.setContextClassLoader(serviceClassLoader.getClassLoader());
    try {
      if (start && service instanceof Startable) {
        ((Startable) service).start();
      } else if (!start && service instanceof Stoppable) {
        ((Stoppable) service).stop();
      }
    } finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  static boolean isLifecycleMethod(Method method, String name) {
    return method.getName().equals(name) && method.getParameterCount() == 0;
  }
}
