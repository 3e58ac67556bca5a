// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.util;

public class Reference<T> {

  private T value;

  public Reference(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
