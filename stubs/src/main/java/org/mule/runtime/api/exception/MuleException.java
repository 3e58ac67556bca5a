// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception {

  protected MuleException(I18nMessage message) {
    super(message.getMessage());
  }

  protected MuleException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }

  protected MuleException(Throwable cause) {
    super(cause);
  }
}
