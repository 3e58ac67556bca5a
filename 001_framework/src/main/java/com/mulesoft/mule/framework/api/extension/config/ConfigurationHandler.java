package com.mulesoft.mule.framework.api.extension.config;

/**
 * A configuration of an extension created in a {@link com.mulesoft.mule.framework.api.MuleFramework}. Closing it
 * disposes the configuration.
 */
public interface ConfigurationHandler extends AutoCloseable {

  /**
   * @return the name of the configuration
   */
  String getName();
}
