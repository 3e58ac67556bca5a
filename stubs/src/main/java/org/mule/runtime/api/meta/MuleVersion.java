// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta;

import java.util.Arrays;

public final class MuleVersion implements Comparable<MuleVersion> {

  public static final MuleVersion v4_10_0 = new MuleVersion("4.10.0");

  private final String version;
  private final int[] numbers;

  public MuleVersion(String version) {
    this.version = version;
    String[] parts = version.split("-")[0].split("\\.");
    numbers = new int[3];
    for (int i = 0; i < Math.min(parts.length, 3); i++) {
      numbers[i] = Integer.parseInt(parts[i]);
    }
  }

  public boolean priorTo(String version) {
    return compareTo(new MuleVersion(version)) < 0;
  }

  @Override
  public int compareTo(MuleVersion other) {
    return Arrays.compare(numbers, other.numbers);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MuleVersion && Arrays.equals(numbers, ((MuleVersion) other).numbers);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(numbers);
  }

  @Override
  public String toString() {
    return version;
  }
}
