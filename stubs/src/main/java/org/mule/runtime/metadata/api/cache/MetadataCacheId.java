// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.metadata.api.cache;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

public final class MetadataCacheId implements Serializable {

  private final String value;
  private final String sourceElementName;

  public MetadataCacheId(int hashValue, String sourceElementName) {
    this.value = String.valueOf(hashValue);
    this.sourceElementName = sourceElementName;
  }

  public MetadataCacheId(List<MetadataCacheId> parts, String sourceElementName) {
    this.value = String.valueOf(parts.stream().map(MetadataCacheId::getValue).collect(Collectors.toList()).hashCode());
    this.sourceElementName = sourceElementName;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MetadataCacheId && value.equals(((MetadataCacheId) other).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return sourceElementName + "(" + value + ")";
  }
}
