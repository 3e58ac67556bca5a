package com.mulesoft.mule.framework.api.exception;

/**
 * Thrown when a {@link com.mulesoft.mule.framework.api.MuleFramework} cannot be built.
 */
public class FrameworkBuildException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FrameworkBuildException(String message) {
    super(message);
  }

  public FrameworkBuildException(String message, Throwable cause) {
    super(message, cause);
  }
}
