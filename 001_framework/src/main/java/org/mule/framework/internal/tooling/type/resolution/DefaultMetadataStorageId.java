/*
 * Builds storage keys that pair a group string with a serializable id value. The group is the
 * value of an optional config cache id, or a fixed default group when that id is absent. Equality
 * and hashing use both parts, so the same id value under two different configs gives two distinct
 * keys.
 */
package org.mule.framework.internal.tooling.type.resolution;

import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorageId;

import java.io.Serializable;
import java.util.Optional;

import org.mule.runtime.metadata.api.cache.MetadataCacheId;

public class DefaultMetadataStorageId implements MetadataStorageId {

  private static final long serialVersionUID = -5123537131712564361L;

  /**
   * The id part is taken from the value of the given cache id. Only the group depends on the
   * optional config id.
   */
  public static MetadataStorageId createFromCacheIdValueAndConfigId(Optional<MetadataCacheId> configCacheId,
                                                                    MetadataCacheId metadataCacheId) {
    return new DefaultMetadataStorageId(configCacheId.map(MetadataCacheId::getValue).orElse(DEFAULT_GROUP),
                                        metadataCacheId.getValue());
  }

  /**
   * Same as the factory above, but it takes an already extracted id value.
   */
  public static MetadataStorageId createFromIdValueAndConfigId(Optional<MetadataCacheId> configCacheId,
                                                               Serializable idValue) {
    return new DefaultMetadataStorageId(configCacheId.map(MetadataCacheId::getValue).orElse(DEFAULT_GROUP),
                                        idValue);
  }

  /**
   * Both factories use this group when the config cache id is empty.
   */
  private final static String DEFAULT_GROUP = "__DEFAULT__";
  private final String group;
  private final Serializable idValue;

  private DefaultMetadataStorageId(String group, Serializable idValue) {
    this.group = group;
    this.idValue = idValue;
  }

  public String getGroup() {
    return group;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof DefaultMetadataStorageId))
      return false;

    DefaultMetadataStorageId that = (DefaultMetadataStorageId) o;

    // Keys match only when both the group and the id value are equal.
    return group.equals(that.group) && idValue.equals(that.idValue);
  }

  @Override
  public int hashCode() {
    // Combines the group and the id value with multiplier 31, the same two fields equals compares,
    // so equal keys hash alike.
    int result = getGroup().hashCode();
    result = 31 * result + idValue.hashCode();
    return result;
  }
}
