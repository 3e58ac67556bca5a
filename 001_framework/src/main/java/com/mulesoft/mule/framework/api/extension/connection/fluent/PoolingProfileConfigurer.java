package com.mulesoft.mule.framework.api.extension.connection.fluent;

/**
 * Describes how the connections are pooled.
 */
public interface PoolingProfileConfigurer {

  PoolingProfileConfigurer maxActive(int maxActive);

  PoolingProfileConfigurer maxIdle(int maxIdle);

  PoolingProfileConfigurer initialisationPolicy(InitialisationPolicy initialisationPolicy);

  PoolingProfileConfigurer exhaustedAction(ExhaustedAction exhaustedAction);

  PoolingProfileConfigurer maxWait(long maxWait);

  PoolingProfileConfigurer minEvictionMillis(int evictionMillis);

  PoolingProfileConfigurer evictionCheckIntervalMillis(int intervalMillis);

  /**
   * How many connections are created when the pool starts.
   */
  enum InitialisationPolicy {
    INITIALISE_NONE, INITIALISE_ONE, INITIALISE_ALL
  }

  /**
   * What happens when a connection is requested from an exhausted pool.
   */
  enum ExhaustedAction {
    WHEN_EXHAUSTED_GROW, WHEN_EXHAUSTED_FAIL, WHEN_EXHAUSTED_WAIT
  }
}
