package org.mule.framework.internal.tooling.type.resolution;

/**
 * Thrown when a metadata key is given by an expression that can't be resolved at design time.
 */
public class ExpressionNotSupportedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ExpressionNotSupportedException(String message, Throwable cause) {
    super(message, cause);
  }
}
