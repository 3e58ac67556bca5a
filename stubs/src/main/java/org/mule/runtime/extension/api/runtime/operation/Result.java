// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.runtime.operation;

public final class Result<T, A> {

  private final T output;
  private final A attributes;

  public Result(T output, A attributes) {
    this.output = output;
    this.attributes = attributes;
  }

  public T getOutput() {
    return output;
  }

  public A getAttributes() {
    return attributes;
  }
}
