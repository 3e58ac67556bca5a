// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException {

  public InitialisationException(I18nMessage message) {
    super(message);
  }

  public InitialisationException(Throwable cause) {
    super(cause);
  }
}
