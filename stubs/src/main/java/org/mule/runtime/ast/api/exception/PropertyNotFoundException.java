// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api.exception;

public class PropertyNotFoundException extends RuntimeException {

  public PropertyNotFoundException(String message) {
    super(message);
  }
}
