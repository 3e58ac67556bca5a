// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.resolving;

import java.util.List;

public final class MetadataResult<T> {

  private final T result;
  private final List<MetadataFailure> failures;

  private MetadataResult(T result, List<MetadataFailure> failures) {
    this.result = result;
    this.failures = List.copyOf(failures);
  }

  public static <T> MetadataResult<T> success(T result) {
    return new MetadataResult<>(result, List.of());
  }

  public static <T> MetadataResult<T> failure(MetadataFailure failure) {
    return new MetadataResult<>(null, List.of(failure));
  }

  public static <T> MetadataResult<T> failure(List<MetadataFailure> failures) {
    return new MetadataResult<>(null, failures);
  }

  public static <T> MetadataResult<T> failure(T result, List<MetadataFailure> failures) {
    return new MetadataResult<>(result, failures);
  }

  public T get() {
    return result;
  }

  public boolean isSuccess() {
    return failures.isEmpty();
  }

  public List<MetadataFailure> getFailures() {
    return failures;
  }

  @Override
  public String toString() {
    return isSuccess() ? "success: " + result : "failure: " + failures;
  }
}
