package org.mule.framework.internal.extension.connection.fluent.reconnect;

import org.mule.runtime.core.api.retry.ReconnectionConfig;
import org.mule.runtime.core.api.retry.async.AsynchronousRetryTemplate;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;

/**
 * Base class of the reconnection strategies of a connection.
 */
public abstract class AbstractReconnectionConfigurer {

  private final boolean failsDeployment;
  private final boolean blocking;

  protected AbstractReconnectionConfigurer(boolean failsDeployment, boolean blocking) {
    this.failsDeployment = failsDeployment;
    this.blocking = blocking;
  }

  /**
   * @return the retry policy of this reconnection strategy.
   */
  protected abstract RetryPolicyTemplate getRetryPolicyTemplate();

  /**
   * @return the {@link ReconnectionConfig} of this reconnection strategy.
   */
  public ReconnectionConfig toReconnectionConfig() {
    RetryPolicyTemplate retryPolicyTemplate = getRetryPolicyTemplate();
    return new ReconnectionConfig(failsDeployment,
                                  blocking ? retryPolicyTemplate : new AsynchronousRetryTemplate(retryPolicyTemplate));
  }
}
