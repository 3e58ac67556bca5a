package com.mulesoft.mule.framework.api.tooling.type.resolution;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/**
 * Keeps the resolved metadata, so that it is resolved only once.
 */
public interface MetadataStorage {

  void put(MetadataStorageId metadataStorageId, Serializable keyData);

  void putAll(Map<? extends MetadataStorageId, ? extends Serializable> map);

  <T extends Serializable> Optional<T> get(MetadataStorageId metadataStorageId);

  /**
   * @return the value kept for the given id, resolved and kept with the given resolver if there is none
   */
  <T extends Serializable> T computeIfAbsent(MetadataStorageId key, MetadataStorageValueResolver mappingFunction)
      throws MetadataResolvingException, ConnectionException;

  /**
   * Removes the values of the given group.
   *
   * @return whether anything was removed
   */
  boolean evictGroup(String group);

  /**
   * Resolves the value of a {@link MetadataStorageId}.
   */
  @FunctionalInterface
  interface MetadataStorageValueResolver {

    Serializable compute(MetadataStorageId key) throws MetadataResolvingException, ConnectionException;
  }
}
