package com.mulesoft.mule.framework.api.extension.source;

import org.mule.runtime.api.exception.MuleException;

/**
 * A running source of an extension.
 */
public interface SourceHandler {

  /**
   * Stops the source.
   */
  void stop() throws MuleException;

  /**
   * Releases the resources of the source.
   */
  void dispose();
}
