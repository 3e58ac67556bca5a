// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import org.mule.metadata.api.model.MetadataType;

public record ParameterMetadataDescriptor(String name, MetadataType type, boolean dynamic) {

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public String getName() {
    return name;
  }

  public MetadataType getType() {
    return type;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  public static final class Builder {

    private final String name;
    private MetadataType type;
    private boolean dynamic;

    private Builder(String name) {
      this.name = name;
    }

    public Builder withType(MetadataType type) {
      this.type = type;
      return this;
    }

    public Builder dynamic(boolean dynamic) {
      this.dynamic = dynamic;
      return this;
    }

    public ParameterMetadataDescriptor build() {
      return new ParameterMetadataDescriptor(name, type, dynamic);
    }
  }
}
