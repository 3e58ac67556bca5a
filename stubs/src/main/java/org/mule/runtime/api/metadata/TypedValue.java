// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

public record TypedValue<T>(T value, DataType dataType) {

  public T getValue() {
    return value;
  }
}
