// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.connection;

public final class ConnectionValidationResult {

  private final boolean valid;
  private final String message;

  private ConnectionValidationResult(boolean valid, String message) {
    this.valid = valid;
    this.message = message;
  }

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult(true, null);
  }

  public static ConnectionValidationResult failure(String message, Exception exception) {
    return new ConnectionValidationResult(false, message);
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }
}
