package org.mule.framework.internal.streaming;

import org.mule.runtime.core.api.streaming.StreamingManager;

/**
 * {@link StreamingManager} used when the framework does not execute components, so nothing is streamed.
 */
public class NullStreamingManager implements StreamingManager {

  public static final NullStreamingManager NULL_STREAMING_MANAGER_INSTANCE = new NullStreamingManager();

  private NullStreamingManager() {}
}
