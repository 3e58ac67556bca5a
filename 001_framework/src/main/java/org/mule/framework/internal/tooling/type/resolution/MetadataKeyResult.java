package org.mule.framework.internal.tooling.type.resolution;

import org.mule.runtime.api.metadata.MetadataKey;

/**
 * The {@link MetadataKey} of a component, complete or not.
 */
public class MetadataKeyResult {

  private final MetadataKey metadataKey;
  private final String partialReason;

  /**
   * A complete result.
   *
   * @param metadataKey the key, {@code null} when the component has no key parameters
   */
  public MetadataKeyResult(MetadataKey metadataKey) {
    this(metadataKey, null);
  }

  /**
   * @param metadataKey   the key resolved so far
   * @param partialReason why the key is not complete, {@code null} if it is
   */
  public MetadataKeyResult(MetadataKey metadataKey, String partialReason) {
    this.metadataKey = metadataKey;
    this.partialReason = partialReason;
  }

  public boolean isComplete() {
    return partialReason == null;
  }

  public String getPartialReason() {
    return partialReason;
  }

  public MetadataKey getMetadataKey() {
    return metadataKey;
  }
}
