// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.value;

public final class ResolvingFailure {

  private final String message;

  private ResolvingFailure(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public static final class Builder {

    private final Throwable cause;

    private Builder(Throwable cause) {
      this.cause = cause;
    }

    public static Builder newFailure(Throwable cause) {
      return new Builder(cause);
    }

    public ResolvingFailure build() {
      return new ResolvingFailure(cause.getMessage());
    }
  }
}
