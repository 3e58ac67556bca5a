// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.privileged.registry;

import org.mule.runtime.api.exception.MuleException;

public class RegistrationException extends MuleException {

  public RegistrationException(Throwable cause) {
    super(cause);
  }
}
