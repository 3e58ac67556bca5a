// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.retry;

import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;

public class ReconnectionConfig {

  private final RetryPolicyTemplate retryPolicyTemplate;

  public ReconnectionConfig(boolean failsDeployment, RetryPolicyTemplate retryPolicyTemplate) {
    this.retryPolicyTemplate = retryPolicyTemplate;
  }

  public RetryPolicyTemplate getRetryPolicyTemplate() {
    return retryPolicyTemplate;
  }
}
