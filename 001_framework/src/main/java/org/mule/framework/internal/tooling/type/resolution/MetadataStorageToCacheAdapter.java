/*
 * Presents a MetadataStorage as a runtime MetadataCache. Each cache key is turned into a storage
 * id that also carries the configuration cache id given at construction, and the call is then
 * passed to the storage. Values pass through without change.
 */
package org.mule.framework.internal.tooling.type.resolution;

import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorageId;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataCache;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.metadata.api.cache.MetadataCacheId;

public class MetadataStorageToCacheAdapter implements MetadataCache {

  private final MetadataStorage delegate;
  private final Function<Serializable, MetadataStorageId> idAdapter;

  public MetadataStorageToCacheAdapter(MetadataStorage storage, Optional<MetadataCacheId> configCacheId) {
    delegate = storage;
    // The configuration id is captured once, so every key from this adapter is scoped to the same
    // configuration, and an empty Optional is handed on as is.
    idAdapter = (id) -> DefaultMetadataStorageId.createFromIdValueAndConfigId(configCacheId, id);
  }

  @Override
  public void put(Serializable key, Serializable value) {
    delegate.put(idAdapter.apply(key), value);
  }

  @Override
  public void putAll(Map<? extends Serializable, ? extends Serializable> values) {
    // Keys are converted into a new map so the storage gets one putAll call. Collectors.toMap
    // throws on a null value or on two keys that convert to equal ids.
    delegate.putAll(values.entrySet().stream().collect(Collectors.toMap(e -> idAdapter.apply(e.getKey()), Map.Entry::getValue)));
  }

  @Override
  public <T extends Serializable> Optional<T> get(Serializable key) {
    return delegate.get(idAdapter.apply(key));
  }

  @Override
  public <T extends Serializable> T computeIfAbsent(Serializable key,
                                                    MetadataCacheValueResolver mappingFunction)
          throws MetadataResolvingException, ConnectionException {
    // The storage decides whether the resolver runs; the key is converted first so the lookup uses
    // the configuration-scoped id.
    return delegate.computeIfAbsent(idAdapter.apply(key), mappingFunction::compute);
  }
}
