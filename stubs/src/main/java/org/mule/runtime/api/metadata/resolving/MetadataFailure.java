// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.resolving;

import java.io.Serializable;
import java.util.Optional;

import org.mule.runtime.api.metadata.MetadataResolvingException;

public final class MetadataFailure implements Serializable {

  private final String message;
  private final FailureCode failureCode;
  private final MetadataComponent failingComponent;
  private final String failingElement;

  private MetadataFailure(String message, FailureCode failureCode, MetadataComponent failingComponent,
      String failingElement) {
    this.message = message;
    this.failureCode = failureCode;
    this.failingComponent = failingComponent;
    this.failingElement = failingElement;
  }

  public String getMessage() {
    return message;
  }

  public FailureCode getFailureCode() {
    return failureCode;
  }

  public MetadataComponent getFailingComponent() {
    return failingComponent;
  }

  public Optional<String> getFailingElement() {
    return Optional.ofNullable(failingElement);
  }

  @Override
  public String toString() {
    return failingComponent + (failingElement == null ? "" : " '" + failingElement + "'") + " [" + failureCode + "]: "
        + message;
  }

  public static final class Builder {

    private String message = "";
    private FailureCode failureCode = FailureCode.UNKNOWN;

    private Builder() {
    }

    public static Builder newFailure() {
      return new Builder();
    }

    /**
     * Copies only the exception message and, for a MetadataResolvingException, its failure code.
     * This stub keeps no stack-trace reason, unlike Mule's builder, which also records the
     * exception's stack trace as the failure's reason.
     */
    public static Builder newFailure(Exception exception) {
      Builder builder = new Builder();
      builder.message = String.valueOf(exception.getMessage());
      if (exception instanceof MetadataResolvingException) {
        builder.failureCode = ((MetadataResolvingException) exception).getFailure();
      }
      return builder;
    }

    public Builder withMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder withFailureCode(FailureCode failureCode) {
      this.failureCode = failureCode;
      return this;
    }

    public MetadataFailure onComponent() {
      return new MetadataFailure(message, failureCode, MetadataComponent.COMPONENT, null);
    }

    public MetadataFailure onParameter(String parameterName) {
      return new MetadataFailure(message, failureCode, MetadataComponent.INPUT, parameterName);
    }

    public MetadataFailure onKeys() {
      return new MetadataFailure(message, failureCode, MetadataComponent.KEYS, null);
    }
  }
}
