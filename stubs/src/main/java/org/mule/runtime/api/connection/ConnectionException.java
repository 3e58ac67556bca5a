// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.connection;

public class ConnectionException extends Exception {

  public ConnectionException(String message) {
    super(message);
  }
}
