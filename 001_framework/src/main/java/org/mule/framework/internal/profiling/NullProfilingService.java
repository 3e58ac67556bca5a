/*
 * Stands in for a profiling service when none is wanted. Every lookup returns null and
 * registration discards the producer, so callers must check results for null before use.
 */
package org.mule.framework.internal.profiling;

import org.mule.runtime.api.profiling.ProfilingDataProducer;
import org.mule.runtime.api.profiling.ProfilingEventContext;
import org.mule.runtime.api.profiling.ProfilingProducerScope;
import org.mule.runtime.api.profiling.ProfilingService;
import org.mule.runtime.api.profiling.threading.ThreadSnapshotCollector;
import org.mule.runtime.api.profiling.tracing.TracingService;
import org.mule.runtime.api.profiling.type.ProfilingEventType;

/**
 * Stub implementation of {@link ProfilingService} with no actual profiling system behind.
 * <p>
 * This implementation returns {@code null} for everything.
 */
public class NullProfilingService implements ProfilingService {

  /**
   * The class holds no state, so this one shared instance can serve every caller, though the
   * public default constructor still allows others.
   */
  public static final NullProfilingService NULL_PROFILING_SERVICE_INSTANCE = new NullProfilingService();

  @Override
  public <T extends ProfilingEventContext, S> ProfilingDataProducer<T, S> getProfilingDataProducer(ProfilingEventType<T> profilingEventType) {
    return null;
  }

  @Override
  public <T extends ProfilingEventContext, S> ProfilingDataProducer<T, S> getProfilingDataProducer(ProfilingEventType<T> profilingEventType, ProfilingProducerScope producerScope) {
    return null;
  }

  /**
   * Accepts and drops the producer, so a later getProfilingDataProducer for the same event type
   * still returns null.
   */
  @Override
  public <T extends ProfilingEventContext, S> void registerProfilingDataProducer(ProfilingEventType<T> profilingEventType,
                                                                                 ProfilingDataProducer<T, S> profilingDataProducer) {

  }

  @Override
  public ThreadSnapshotCollector getThreadSnapshotCollector() {
    return null;
  }

  /**
   * Callers get no tracing service, not an inert one, so any use of the result needs a null check.
   */
  @Override
  public TracingService getTracingService() {
    return null;
  }

}
