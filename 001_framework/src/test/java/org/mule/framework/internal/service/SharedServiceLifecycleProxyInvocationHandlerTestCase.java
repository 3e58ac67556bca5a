/*
 * Tests the proxy handler that lets several users share one service: the wrapped instance sees
 * only the first start and the last stop. The proxy exposes SchedulerService, Startable and
 * Stoppable and delegates to a RecordingService, which appends each lifecycle call that reaches it
 * to a list, so the assertions read that list. keepServicesAlive is a static switch, so it is
 * reset after each test to keep it from leaking into other tests.
 */
package org.mule.framework.internal.service;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.runtime.module.service.api.manager.ServiceRegistry;

class SharedServiceLifecycleProxyInvocationHandlerTestCase {

  /**
   * Lifecycle calls that actually reach the wrapped service, in the order they arrive.
   */
  private final List<String> lifecycle = new ArrayList<>();
  private final ServiceRegistry registry = ServiceRegistry.create();
  /**
   * With no URLs this loader holds no classes of its own; getName uses it only as an identity to
   * compare with the thread context class loader.
   */
  private final MuleArtifactClassLoader serviceClassLoader =
      new MuleArtifactClassLoader(new ArtifactDescriptor("service"), new URL[0], getClass().getClassLoader());
  /**
   * The handler gets the registry, the service type, the class loader to switch to during calls,
   * and the real instance to delegate to.
   */
  private final SchedulerService service = (SchedulerService) Proxy
      .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SchedulerService.class, Startable.class, Stoppable.class},
                        new SharedServiceLifecycleProxyInvocationHandler(registry, SchedulerService.class, serviceClassLoader,
                                                                         new RecordingService()));

  @AfterEach
  void resetKeepServicesAlive() {
    SharedServiceLifecycleProxyInvocationHandler.keepServicesAlive(false);
  }

  @Test
  void startedByTheFirstFrameworkAndStoppedByTheLast() throws Exception {
    ((Startable) service).start();
    ((Startable) service).start();
    ((Stoppable) service).stop();
    // Two starts and one stop still leave one user, so the wrapped stop has not run yet.
    assertThat(lifecycle, contains("start"));
    ((Stoppable) service).stop();
    ((Stoppable) service).stop();
    // The second stop drops the count to zero and reaches the service; the third stop, with no
    // users left, adds no second entry.
    assertThat(lifecycle, contains("start", "stop"));
    // Ordinary service methods also run with the service class loader as the thread context
    // loader.
    assertThat(service.getName(), is("called on the service class loader"));
  }

  @Test
  void keptAliveUntilForcedToStop() throws Exception {
    SharedServiceLifecycleProxyInvocationHandler.keepServicesAlive(true);
    // Registered so the test can see forceStop remove it.
    registry.register(service);
    ((Startable) service).start();
    ((Stoppable) service).stop();
    // With keep-alive on, falling to zero users leaves the service running.
    assertThat(lifecycle, contains("start"));
    ((SharedServiceLifecycleProxyInvocationHandler) Proxy.getInvocationHandler(service)).forceStop();
    assertThat(lifecycle, contains("start", "stop"));
    // Besides stopping the service, forceStop unregisters it from the registry.
    assertThat(registry.getService(SchedulerService.class).isPresent(), is(false));
  }

  private class RecordingService implements SchedulerService, Startable, Stoppable {

    @Override
    public String getName() {
      // Comparing by identity with the test's loader shows which context class loader the proxy
      // set for this call.
      return Thread.currentThread().getContextClassLoader() == serviceClassLoader ? "called on the service class loader"
          : "called elsewhere";
    }

    @Override
    public void start() {
      lifecycle.add("start");
    }

    @Override
    public void stop() {
      lifecycle.add("stop");
    }
  }
}
