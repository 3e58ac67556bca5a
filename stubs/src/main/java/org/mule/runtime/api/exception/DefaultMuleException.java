// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.exception;

public class DefaultMuleException extends MuleException {

  private static final long serialVersionUID = 1L;

  public DefaultMuleException(Throwable cause) {
    super(cause);
  }
}
