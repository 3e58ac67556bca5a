// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import static java.util.stream.Collectors.toCollection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class MetadataKeyBuilder {

  private final String id;
  private final List<MetadataKeyBuilder> children = new ArrayList<>();

  private MetadataKeyBuilder(String id) {
    this.id = id;
  }

  public static MetadataKeyBuilder newKey(String id) {
    return new MetadataKeyBuilder(id);
  }

  public MetadataKeyBuilder withChild(MetadataKeyBuilder child) {
    children.add(child);
    return this;
  }

  public MetadataKey build() {
    return new MetadataKey(id, children.stream().map(MetadataKeyBuilder::build).collect(toCollection(LinkedHashSet::new)));
  }
}
