/*
 * Holds pool settings for a connection provider through fluent setters, each overwriting one field
 * and returning this, and turns them into a PoolingProfile on request. Fields start at fixed
 * defaults, so any setting never called keeps its default. The two enum fields are translated into
 * the integer codes the PoolingProfile constructor takes.
 */
package org.mule.framework.internal.extension.connection.fluent;

import com.mulesoft.mule.framework.api.extension.connection.fluent.PoolingProfileConfigurer;

import org.mule.runtime.api.config.PoolingProfile;

class DietPoolingProfile implements PoolingProfileConfigurer {

  /**
   * Defaults used when the matching setter is never called before toPoolingProfile.
   */
  private int maxActive = 5;
  private int maxIdle = 5;
  private long maxWait = 4000;
  private int minEvictionMillis = 1800000;
  private int evictionCheckIntervalMillis = -1;
  private InitialisationPolicy initialisationPolicy = InitialisationPolicy.INITIALISE_ONE;
  private ExhaustedAction exhaustedAction = ExhaustedAction.WHEN_EXHAUSTED_GROW;

  PoolingProfile toPoolingProfile() {
    // The constructor takes the size, wait and code values; the two eviction settings are applied
    // afterwards through setters.
    PoolingProfile pp = new PoolingProfile(maxActive, maxIdle, maxWait, this.exhaustedActionAsInt(),
                                           this.initialisationPolicyAsInt());
    pp.setMinEvictionMillis(minEvictionMillis);
    pp.setEvictionCheckIntervalMillis(evictionCheckIntervalMillis);
    return pp;
  }

  // Integer codes expected by the PoolingProfile constructor
  private int exhaustedActionAsInt() {
    // With the default WHEN_EXHAUSTED_GROW this returns 2; a null exhaustedAction makes the switch
    // throw NullPointerException instead of reaching default.
    switch (exhaustedAction) {
      case WHEN_EXHAUSTED_GROW:
        return 2;
      case WHEN_EXHAUSTED_FAIL:
        return 0;
      case WHEN_EXHAUSTED_WAIT:
        return 1;
      default:
        throw new IllegalArgumentException("Unsupported ExhaustedAction: " + exhaustedAction);
    }
  }

  private int initialisationPolicyAsInt() {
    // With the default INITIALISE_ONE this returns 1; as above, null throws NullPointerException
    // at the switch.
    switch (initialisationPolicy) {
      case INITIALISE_ONE:
        return 1;
      case INITIALISE_NONE:
        return 0;
      case INITIALISE_ALL:
        return 2;
      default:
        throw new IllegalArgumentException("Unsupported InitialisationPolicy: " + initialisationPolicy);
    }
  }

  @Override
  public PoolingProfileConfigurer maxActive(int maxActive) {
    this.maxActive = maxActive;
    return this;
  }

  @Override
  public PoolingProfileConfigurer maxIdle(int maxIdle) {
    this.maxIdle = maxIdle;
    return this;
  }

  @Override
  public PoolingProfileConfigurer initialisationPolicy(InitialisationPolicy initialisationPolicy) {
    // Not checked here; the value is only examined when toPoolingProfile converts it.
    this.initialisationPolicy = initialisationPolicy;
    return this;
  }

  @Override
  public PoolingProfileConfigurer exhaustedAction(ExhaustedAction exhaustedAction) {
    this.exhaustedAction = exhaustedAction;
    return this;
  }

  @Override
  public PoolingProfileConfigurer maxWait(long maxWait) {
    this.maxWait = maxWait;
    return this;
  }

  @Override
  public PoolingProfileConfigurer minEvictionMillis(int evictionMillis) {
    this.minEvictionMillis = evictionMillis;
    return this;
  }

  @Override
  public PoolingProfileConfigurer evictionCheckIntervalMillis(int intervalMillis) {
    this.evictionCheckIntervalMillis = intervalMillis;
    return this;
  }
}
