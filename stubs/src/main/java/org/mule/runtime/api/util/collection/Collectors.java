// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.util.collection;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

public final class Collectors {

  private Collectors() {
  }

  public static <T, K, V> Collector<T, ?, Map<K, V>> toImmutableMap(Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends V> valueMapper) {
    return java.util.stream.Collectors.collectingAndThen(java.util.stream.Collectors.toMap(keyMapper, valueMapper),
        Collections::unmodifiableMap);
  }
}
