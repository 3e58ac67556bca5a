// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.retry.policy;

public class SimpleRetryPolicyTemplate implements RetryPolicyTemplate {

  private final long frequency;
  private final int count;

  public SimpleRetryPolicyTemplate(long frequency, int count) {
    this.frequency = frequency;
    this.count = count;
  }

  @Override
  public long getFrequency() {
    return frequency;
  }

  @Override
  public int getCount() {
    return count;
  }
}
