// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class LazyValue<T> implements Supplier<T> {

  private Supplier<T> supplier;
  private T value;
  private volatile boolean computed;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  @Override
  public T get() {
    if (!computed) {
      synchronized (this) {
        if (!computed) {
          value = supplier.get();
          supplier = null;
          computed = true;
        }
      }
    }
    return value;
  }

  public boolean isComputed() {
    return computed;
  }
}
