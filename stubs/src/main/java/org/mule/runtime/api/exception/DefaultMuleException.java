// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.exception;

public class DefaultMuleException extends MuleException {

  public DefaultMuleException(Throwable cause) {
    super(cause);
  }
}
