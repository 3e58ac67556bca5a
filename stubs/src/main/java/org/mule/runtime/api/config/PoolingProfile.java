// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.config;

public class PoolingProfile {

  /**
   * Of these values only maxIdle can be read back, and the first five are fixed at construction,
   * while the Mule runtime's class also has getters and setters for them.
   */
  private final int maxActive;
  private final int maxIdle;
  private final long maxWait;
  private final int exhaustedAction;
  private final int initialisationPolicy;
  private int minEvictionMillis;
  private int evictionCheckIntervalMillis;

  public PoolingProfile(int maxActive, int maxIdle, long maxWait, int exhaustedAction, int initialisationPolicy) {
    this.maxActive = maxActive;
    this.maxIdle = maxIdle;
    this.maxWait = maxWait;
    this.exhaustedAction = exhaustedAction;
    this.initialisationPolicy = initialisationPolicy;
  }

  public int getMaxIdle() {
    return maxIdle;
  }

  public void setMinEvictionMillis(int minEvictionMillis) {
    this.minEvictionMillis = minEvictionMillis;
  }

  public void setEvictionCheckIntervalMillis(int evictionCheckIntervalMillis) {
    this.evictionCheckIntervalMillis = evictionCheckIntervalMillis;
  }

  @Override
  public String toString() {
    return "PoolingProfile[maxActive=" + maxActive + ", maxIdle=" + maxIdle + ", maxWait=" + maxWait + ", exhaustedAction="
        + exhaustedAction + ", initialisationPolicy=" + initialisationPolicy + ", minEvictionMillis=" + minEvictionMillis
        + ", evictionCheckIntervalMillis=" + evictionCheckIntervalMillis + "]";
  }
}
