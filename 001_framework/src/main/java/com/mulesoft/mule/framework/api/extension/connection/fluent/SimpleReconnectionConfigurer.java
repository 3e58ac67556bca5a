package com.mulesoft.mule.framework.api.extension.connection.fluent;

/**
 * Describes a reconnection that gives up after a number of attempts.
 */
public interface SimpleReconnectionConfigurer {

  /**
   * Sets the milliseconds between attempts.
   */
  SimpleReconnectionConfigurer frequency(int frequency);

  /**
   * Sets the number of attempts.
   */
  SimpleReconnectionConfigurer count(int count);
}
