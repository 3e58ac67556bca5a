// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;

public class DefaultRegistry implements Registry {

  private final Map<String, Object> objects = new LinkedHashMap<>();

  public synchronized void registerObject(String name, Object object) {
    objects.put(name, object);
  }

  public synchronized Optional<Object> lookupByName(String name) {
    return Optional.ofNullable(objects.get(name));
  }

  @Override
  public <T> Optional<T> lookupByType(Class<T> type) {
    return lookupObjects().stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  public synchronized List<Object> lookupObjects() {
    List<Object> result = new ArrayList<>(objects.values());
    result.removeIf(Objects::isNull);
    return result;
  }
}
