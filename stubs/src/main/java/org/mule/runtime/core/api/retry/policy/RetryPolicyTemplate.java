// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.retry.policy;

public interface RetryPolicyTemplate {

  long getFrequency();

  int getCount();
}
