/*
 * Builds a reconnection configurer whose retry policy template comes from a settable frequency,
 * 2000 by default, and a fixed count of -1. The fluent setter returns this same instance, so
 * callers can chain it before the inherited code asks for the template.
 */
package org.mule.framework.internal.extension.connection.fluent.reconnect;

import com.mulesoft.mule.framework.api.extension.connection.fluent.ReconnectForeverConfigurer;

import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;

/**
 * @see ReconnectForeverConfigurer
 *
 */
public class ReconnectForever extends AbstractReconnectionConfigurer implements ReconnectForeverConfigurer {

  private int frequency = 2000;

  public ReconnectForever(boolean failsDeployment, boolean blocking) {
    super(failsDeployment, blocking);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected RetryPolicyTemplate getRetryPolicyTemplate() {
    // A new template is built on each call, so any frequency set before the call is used; the
    // count is always -1 and has no setter here.
    return new SimpleRetryPolicyTemplate(frequency, -1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ReconnectForeverConfigurer frequency(int frequency) {
    this.frequency = frequency;
    return this;
  }
}
