// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.el;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

public class ExpressionExecutionException extends MuleRuntimeException {

  public ExpressionExecutionException(I18nMessage message) {
    super(message);
  }
}
