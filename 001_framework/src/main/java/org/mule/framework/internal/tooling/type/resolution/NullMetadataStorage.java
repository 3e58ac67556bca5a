/*
 * A MetadataStorage that keeps nothing: writes are dropped, get always finds nothing, and
 * computeIfAbsent runs the resolver on every call, so each lookup recomputes.
 */
package org.mule.framework.internal.tooling.type.resolution;

import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorageId;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/**
 * Class defining a null object for
 * {@link MetadataStorage}
 *
 */
public class NullMetadataStorage implements MetadataStorage {

  @Override
  public void put(MetadataStorageId metadataStorageId, Serializable keyData) {
    // no-op
  }

  @Override
  public void putAll(Map<? extends MetadataStorageId, ? extends Serializable> map) {
    // no-op
  }

  @Override
  public <T extends Serializable> Optional<T> get(MetadataStorageId metadataStorageId) {
    return Optional.empty();
  }

  @Override
  public <T extends Serializable> T computeIfAbsent(MetadataStorageId key,
                                                    MetadataStorageValueResolver mappingFunction)
          throws MetadataResolvingException,
          ConnectionException {
    // The unchecked cast means a resolver result of the wrong type shows up as a
    // ClassCastException where the caller assigns it.
    return (T) mappingFunction.compute(key);
  }

  @Override
  public boolean evictGroup(String group) {
    // No group can hold entries, so eviction always reports that nothing was removed.
    return false;
  }

  public void clear() {
    // no-op
  }
}
