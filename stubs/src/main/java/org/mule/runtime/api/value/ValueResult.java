// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.value;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public final class ValueResult {

  private final Set<Value> values;
  private final ResolvingFailure failure;

  private ValueResult(Set<Value> values, ResolvingFailure failure) {
    this.values = values;
    this.failure = failure;
  }

  public static ValueResult resultFrom(Set<Value> values) {
    return new ValueResult(values, null);
  }

  public static ValueResult resultFrom(ResolvingFailure failure) {
    return new ValueResult(Collections.emptySet(), failure);
  }

  public Set<Value> getValues() {
    return values;
  }

  public Optional<ResolvingFailure> getFailure() {
    return Optional.ofNullable(failure);
  }
}
