// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.sampledata;

public final class SampleDataFailure {

  private final String message;
  private final Throwable cause;

  private SampleDataFailure(String message, Throwable cause) {
    this.message = message;
    this.cause = cause;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getCause() {
    return cause;
  }

  public static final class Builder {

    private final Throwable cause;

    private Builder(Throwable cause) {
      this.cause = cause;
    }

    public static Builder newFailure(Throwable cause) {
      return new Builder(cause);
    }

    public SampleDataFailure build() {
      return new SampleDataFailure(cause.getMessage(), cause);
    }
  }
}
