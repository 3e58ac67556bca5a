// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.retry.async;

import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;

/**
 * Only passes frequency and count through to the delegate. The runtime's class runs retries on a
 * separate thread; this stub runs nothing.
 */
public class AsynchronousRetryTemplate implements RetryPolicyTemplate {

  private final RetryPolicyTemplate delegate;

  public AsynchronousRetryTemplate(RetryPolicyTemplate delegate) {
    this.delegate = delegate;
  }

  @Override
  public long getFrequency() {
    return delegate.getFrequency();
  }

  @Override
  public int getCount() {
    return delegate.getCount();
  }
}
