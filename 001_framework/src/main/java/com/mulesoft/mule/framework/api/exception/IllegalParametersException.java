package com.mulesoft.mule.framework.api.exception;

/**
 * Thrown when the parameters given to an operation are not valid.
 */
public class IllegalParametersException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public IllegalParametersException(String message) {
    super(message);
  }
}
