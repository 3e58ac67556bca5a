/*
 * Keeps the keys and failures of a metadata keys result in a form that can be serialized, and
 * rebuilds a result from them when asked.
 */
package org.mule.framework.internal.tooling.type.resolution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.metadata.MetadataKeysContainer;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.metadata.resolving.MetadataResult;

/**
 * The metadata keys of a component as they are kept in the {@code MetadataStorage}.
 */
public class SerializableMetadataKeyResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final MetadataKeysContainer keys;
  private final List<MetadataFailure> failures;

  SerializableMetadataKeyResult(MetadataResult<MetadataKeysContainer> result) {
    keys = result.get();
    failures = new ArrayList<>(result.getFailures());
  }

  MetadataResult<MetadataKeysContainer> toKeysMetadataResult() {
    // An empty failure list means success; any stored failure turns the rebuilt result into a
    // failure that still carries the stored keys.
    return failures.isEmpty() ? MetadataResult.success(keys) : MetadataResult.failure(keys, failures);
  }
}
