// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import org.mule.metadata.api.model.MetadataType;

public record TypeMetadataDescriptor(MetadataType type, boolean dynamic) {

  public static Builder builder() {
    return new Builder();
  }

  public MetadataType getType() {
    return type;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  public static final class Builder {

    private MetadataType type;
    private boolean dynamic;

    public Builder withType(MetadataType type) {
      this.type = type;
      return this;
    }

    public Builder dynamic(boolean dynamic) {
      this.dynamic = dynamic;
      return this;
    }

    public TypeMetadataDescriptor build() {
      return new TypeMetadataDescriptor(type, dynamic);
    }
  }
}
