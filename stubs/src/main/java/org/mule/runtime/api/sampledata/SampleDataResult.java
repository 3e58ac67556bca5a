// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.sampledata;

import java.util.Optional;

import org.mule.runtime.api.message.Message;

/**
 * Unlike the Mule class, this stub has no getter for the stored failure, which only drives
 * isSuccess.
 */
public final class SampleDataResult {

  private final Message sampleData;
  private final SampleDataFailure failure;

  private SampleDataResult(Message sampleData, SampleDataFailure failure) {
    this.sampleData = sampleData;
    this.failure = failure;
  }

  public static SampleDataResult resultFrom(Message sampleData) {
    return new SampleDataResult(sampleData, null);
  }

  public static SampleDataResult resultFrom(SampleDataFailure failure) {
    return new SampleDataResult(null, failure);
  }

  public boolean isSuccess() {
    return failure == null;
  }

  public Optional<Message> getSampleData() {
    return Optional.ofNullable(sampleData);
  }
}
