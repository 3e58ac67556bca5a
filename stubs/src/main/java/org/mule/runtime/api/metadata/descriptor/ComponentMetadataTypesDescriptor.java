// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public final class ComponentMetadataTypesDescriptor {

  private final Map<String, MetadataType> inputMetadata;
  private final MetadataType outputMetadata;
  private final MetadataType outputAttributesMetadata;

  public ComponentMetadataTypesDescriptor(Map<String, MetadataType> inputMetadata, MetadataType outputMetadata,
      MetadataType outputAttributesMetadata) {
    this.inputMetadata = inputMetadata;
    this.outputMetadata = outputMetadata;
    this.outputAttributesMetadata = outputAttributesMetadata;
  }

  public static ComponentMetadataTypesDescriptorBuilder builder() {
    return new ComponentMetadataTypesDescriptorBuilder();
  }

  public Map<String, MetadataType> getInputMetadata() {
    return inputMetadata;
  }

  public Optional<MetadataType> getOutputMetadata() {
    return Optional.ofNullable(outputMetadata);
  }

  public Optional<MetadataType> getOutputAttributesMetadata() {
    return Optional.ofNullable(outputAttributesMetadata);
  }

  public static final class ComponentMetadataTypesDescriptorBuilder {

    private boolean keepNonDynamicMetadata;
    private BaseInputMetadataDescriptor input;
    private OutputMetadataDescriptor output;

    public ComponentMetadataTypesDescriptorBuilder keepNonDynamicMetadata(boolean keepNonDynamicMetadata) {
      this.keepNonDynamicMetadata = keepNonDynamicMetadata;
      return this;
    }

    public ComponentMetadataTypesDescriptorBuilder withInputMetadataDescriptor(BaseInputMetadataDescriptor input) {
      this.input = input;
      return this;
    }

    public ComponentMetadataTypesDescriptorBuilder withOutputMetadataDescriptor(OutputMetadataDescriptor output) {
      this.output = output;
      return this;
    }

    public ComponentMetadataTypesDescriptor build() {
      Map<String, MetadataType> inputTypes = new LinkedHashMap<>();
      if (input != null) {
        input.getAllParameters().forEach((name, parameter) -> {
          if (parameter.getType() != null && (keepNonDynamicMetadata || parameter.isDynamic())) {
            inputTypes.put(name, parameter.getType());
          }
        });
      }
      return new ComponentMetadataTypesDescriptor(inputTypes, output == null ? null : kept(output.getPayloadMetadata()),
          output == null ? null : kept(output.getAttributesMetadata()));
    }

    private MetadataType kept(TypeMetadataDescriptor descriptor) {
      return descriptor != null && (keepNonDynamicMetadata || descriptor.isDynamic()) ? descriptor.getType() : null;
    }
  }
}
