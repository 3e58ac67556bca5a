// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.sampledata;

public final class SampleDataFailure {

  public static final class Builder {

    public static Builder newFailure(Throwable cause) {
      return new Builder();
    }

    public SampleDataFailure build() {
      return new SampleDataFailure();
    }
  }
}
