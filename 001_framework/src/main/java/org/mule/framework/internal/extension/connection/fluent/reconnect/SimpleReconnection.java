/*
 * Holds a frequency and a retry count and turns them into a retry policy template when the
 * inherited code asks for one. Both fluent setters return this same instance, so they can be
 * chained in any order before the template is built.
 */
package org.mule.framework.internal.extension.connection.fluent.reconnect;

import com.mulesoft.mule.framework.api.extension.connection.fluent.SimpleReconnectionConfigurer;

import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;

/**
 * @see SimpleReconnectionConfigurer
 *
 */
public class SimpleReconnection extends AbstractReconnectionConfigurer implements SimpleReconnectionConfigurer {

  /**
   * Defaults used when neither setter is called: 2000 for the frequency and 2 for the count.
   */
  private int frequency = 2000;
  private int count = 2;

  public SimpleReconnection(boolean failsDeployment, boolean blocking) {
    super(failsDeployment, blocking);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected RetryPolicyTemplate getRetryPolicyTemplate() {
    // Fields are read when this runs, so a setter called afterwards does not change a template
    // that was already returned.
    return new SimpleRetryPolicyTemplate(frequency, count);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SimpleReconnectionConfigurer frequency(int frequency) {
    this.frequency = frequency;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SimpleReconnectionConfigurer count(int count) {
    this.count = count;
    return this;
  }
}
