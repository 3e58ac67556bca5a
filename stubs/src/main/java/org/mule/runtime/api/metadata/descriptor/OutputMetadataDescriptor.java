// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import org.mule.metadata.api.model.MetadataType;

public record OutputMetadataDescriptor(TypeMetadataDescriptor payloadMetadata, TypeMetadataDescriptor attributesMetadata) {

  public static OutputMetadataDescriptorBuilder builder() {
    return new OutputMetadataDescriptorBuilder();
  }

  public TypeMetadataDescriptor getPayloadMetadata() {
    return payloadMetadata;
  }

  public TypeMetadataDescriptor getAttributesMetadata() {
    return attributesMetadata;
  }

  public static final class OutputMetadataDescriptorBuilder {

    private TypeMetadataDescriptor payload = new TypeMetadataDescriptor(null, false);
    private TypeMetadataDescriptor attributes = new TypeMetadataDescriptor(null, false);

    public OutputMetadataDescriptorBuilder withReturnType(TypeMetadataDescriptor payload) {
      this.payload = payload;
      return this;
    }

    public OutputMetadataDescriptorBuilder withReturnType(MetadataType payload) {
      return withReturnType(new TypeMetadataDescriptor(payload, false));
    }

    public OutputMetadataDescriptorBuilder withAttributesType(TypeMetadataDescriptor attributes) {
      this.attributes = attributes;
      return this;
    }

    public OutputMetadataDescriptorBuilder withAttributesType(MetadataType attributes) {
      return withAttributesType(new TypeMetadataDescriptor(attributes, false));
    }

    public OutputMetadataDescriptor build() {
      return new OutputMetadataDescriptor(payload, attributes);
    }
  }
}
