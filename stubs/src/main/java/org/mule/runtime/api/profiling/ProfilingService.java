// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.profiling;

import org.mule.runtime.api.profiling.threading.ThreadSnapshotCollector;
import org.mule.runtime.api.profiling.tracing.TracingService;
import org.mule.runtime.api.profiling.type.ProfilingEventType;

public interface ProfilingService {

  <T extends ProfilingEventContext, S> ProfilingDataProducer<T, S> getProfilingDataProducer(ProfilingEventType<T> eventType);

  <T extends ProfilingEventContext, S> ProfilingDataProducer<T, S> getProfilingDataProducer(ProfilingEventType<T> eventType,
      ProfilingProducerScope producerScope);

  <T extends ProfilingEventContext, S> void registerProfilingDataProducer(ProfilingEventType<T> eventType,
      ProfilingDataProducer<T, S> dataProducer);

  ThreadSnapshotCollector getThreadSnapshotCollector();

  TracingService getTracingService();
}
