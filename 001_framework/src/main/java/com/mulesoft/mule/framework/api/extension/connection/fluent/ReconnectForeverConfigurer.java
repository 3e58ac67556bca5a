package com.mulesoft.mule.framework.api.extension.connection.fluent;

/**
 * Describes a reconnection that never gives up.
 */
public interface ReconnectForeverConfigurer {

  /**
   * Sets the milliseconds between attempts.
   */
  ReconnectForeverConfigurer frequency(int frequency);
}
