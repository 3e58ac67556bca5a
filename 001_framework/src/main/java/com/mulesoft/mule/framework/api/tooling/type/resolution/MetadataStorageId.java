package com.mulesoft.mule.framework.api.tooling.type.resolution;

import java.io.Serializable;

/**
 * The id of a value in a {@link MetadataStorage}.
 */
public interface MetadataStorageId extends Serializable {

  /**
   * @return the group of the value, see {@link MetadataStorage#evictGroup(String)}
   */
  String getGroup();
}
