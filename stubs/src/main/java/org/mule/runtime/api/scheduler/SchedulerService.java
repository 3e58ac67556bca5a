// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.scheduler;

import org.mule.runtime.api.service.Service;

/**
 * Unlike Mule's, lacks cpuLightScheduler, ioScheduler and cpuIntensiveScheduler.
 */
public interface SchedulerService extends Service {
}
