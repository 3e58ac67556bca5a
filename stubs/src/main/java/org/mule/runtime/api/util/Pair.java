// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.util;

import java.util.Objects;

public class Pair<F, S> {

  private final F first;
  private final S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() {
    return first;
  }

  public S getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Pair && Objects.equals(first, ((Pair<?, ?>) other).first)
        && Objects.equals(second, ((Pair<?, ?>) other).second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "[" + first + ", " + second + "]";
  }
}
