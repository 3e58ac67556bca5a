// Stand-in for the Mule runtime's scheduler service: only what this project calls.
package org.mule.stubs.services.scheduler;

import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;

public class SchedulerServiceProvider implements Supplier<Service> {

  @Override
  public Service get() {
    return new DietSchedulerService();
  }
}
