// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;

public interface MetadataCache {

  void put(Serializable key, Serializable value);

  void putAll(Map<? extends Serializable, ? extends Serializable> values);

  <T extends Serializable> Optional<T> get(Serializable key);

  <T extends Serializable> T computeIfAbsent(Serializable key, MetadataCacheValueResolver mappingFunction)
      throws MetadataResolvingException, ConnectionException;

  @FunctionalInterface
  interface MetadataCacheValueResolver {

    Serializable compute(Serializable key) throws MetadataResolvingException, ConnectionException;
  }
}
