package com.mulesoft.mule.framework.api.extension.config.fluent;

import com.mulesoft.mule.framework.api.extension.connection.fluent.ConnectionConfigurer;

import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;

/**
 * Describes a configuration of an extension to create.
 */
public interface ConfigurationCreationCommand {

  /**
   * Sets the name of the configuration.
   */
  ConfigurationCreationCommand name(String name);

  /**
   * Sets a parameter of the configuration.
   */
  ConfigurationCreationCommand withParameter(String parameter, Object value);

  /**
   * Sets a parameter of the given group of the configuration.
   */
  ConfigurationCreationCommand withParameter(String parameterGroup, String parameter, Object value);

  /**
   * Connects through the connection provider of the given name.
   *
   * @return a {@link ConnectionConfigurer} for the connection
   */
  ConnectionConfigurer connectingThrough(String connectionProviderName);

  /**
   * Connects through the given connection provider.
   *
   * @return a {@link ConnectionConfigurer} for the connection
   */
  ConnectionConfigurer connectingThrough(ConnectionProviderModel connectionProviderModel);
}
