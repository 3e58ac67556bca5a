package com.mulesoft.mule.framework.api.extension.connection.fluent;

/**
 * Describes a connection managed by the platform.
 */
public interface PlatformManagedOAuthConfigurer {

  /**
   * Sets the id of the connection in the platform.
   */
  PlatformManagedOAuthConfigurer connectionId(String connectionId);
}
