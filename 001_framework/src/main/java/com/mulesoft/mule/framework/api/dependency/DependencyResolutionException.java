/*
 * Signals that a dependency could not be resolved, carrying an I18nMessage and optionally the
 * underlying cause.
 */
package com.mulesoft.mule.framework.api.dependency;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * Thrown when a dependency cannot be resolved.
 */
public class DependencyResolutionException extends MuleException {

  private static final long serialVersionUID = 1L;

  public DependencyResolutionException(I18nMessage message) {
    super(message);
  }

  /**
   * The default Maven-backed resolver uses this form to wrap any RuntimeException from the Maven
   * client.
   */
  public DependencyResolutionException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }
}
