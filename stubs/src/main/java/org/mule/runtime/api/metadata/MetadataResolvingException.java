// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import org.mule.runtime.api.metadata.resolving.FailureCode;

public class MetadataResolvingException extends Exception {

  private final FailureCode failureCode;

  public MetadataResolvingException(String message, FailureCode failureCode) {
    super(message);
    this.failureCode = failureCode;
  }

  public FailureCode getFailure() {
    return failureCode;
  }
}
