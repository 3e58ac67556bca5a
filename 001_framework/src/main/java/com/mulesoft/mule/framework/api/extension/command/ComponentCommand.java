package com.mulesoft.mule.framework.api.extension.command;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import org.mule.runtime.api.util.DataSize;

/**
 * Describes how a component of an extension is run.
 *
 * @param <T> the type of the command
 */
public interface ComponentCommand<T> {

  /**
   * Sets a parameter of the component.
   */
  T withParameter(String parameterName, Object value);

  /**
   * Sets a parameter of the given group of the component.
   */
  T withParameter(String parameterGroup, String parameter, Object value);

  /**
   * Runs the component with the given configuration.
   */
  T withConfig(ConfigurationHandler config);

  /**
   * Runs the component with the configuration of the given name.
   */
  T withConfig(String configName);

  /**
   * Reconnects at most the given number of times, with the given frequency in milliseconds.
   */
  T withSimpleReconnection(int frequency, int maxAttempts);

  /**
   * Reconnects forever, with the given frequency in milliseconds.
   */
  T reconnectingForever(int frequency);

  /**
   * Makes the streams repeatable, buffered in memory.
   */
  T withInMemoryRepeatableStreaming(DataSize initialBufferSize, DataSize bufferSizeIncrement, DataSize maxBufferSize);

  /**
   * Makes the streams repeatable, buffered in a file above the given size.
   */
  T withFileStoreRepeatableStreaming(DataSize maxInMemorySize);

  /**
   * Makes the iterables repeatable, buffered in memory.
   */
  T withInMemoryRepeatableIterables(int initialBufferSize, int bufferSizeIncrement, int maxBufferSize);

  /**
   * Makes the iterables repeatable, buffered in a file above the given number of instances.
   */
  T withFileStoreRepeatableIterables(int maxInMemoryInstances);
}
