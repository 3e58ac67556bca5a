// Stand-in for the Mule runtime's scheduler service: only what this project calls.
package org.mule.stubs.services.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;

public class DietSchedulerService implements SchedulerService, Startable, Stoppable {

  private ScheduledExecutorService executor;

  @Override
  public String getName() {
    return "Scheduler service";
  }

  @Override
  public synchronized void start() {
    if (executor == null) {
      executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
    }
  }

  @Override
  public synchronized void stop() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
  }
}
