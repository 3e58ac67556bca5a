// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.expression;

import org.mule.runtime.api.exception.MuleRuntimeException;

public class ExpressionRuntimeException extends MuleRuntimeException {

  public ExpressionRuntimeException(Throwable cause) {
    super(cause);
  }
}
