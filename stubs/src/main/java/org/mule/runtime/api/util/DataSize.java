// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.util;

public final class DataSize {

  private final int size;
  private final DataUnit unit;

  public DataSize(int size, DataUnit unit) {
    this.size = size;
    this.unit = unit;
  }
}
