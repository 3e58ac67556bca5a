// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public record InputMetadataDescriptor(Map<String, ParameterMetadataDescriptor> parameters)
    implements BaseInputMetadataDescriptor {
  public static InputMetadataDescriptorBuilder builder() {
    return new InputMetadataDescriptorBuilder();
  }

  @Override
  public Map<String, ParameterMetadataDescriptor> getAllParameters() {
    return parameters;
  }

  public static final class InputMetadataDescriptorBuilder {

    private final Map<String, ParameterMetadataDescriptor> parameters = new LinkedHashMap<>();

    public InputMetadataDescriptorBuilder withParameter(String name, ParameterMetadataDescriptor descriptor) {
      parameters.put(name, descriptor);
      return this;
    }

    public InputMetadataDescriptor build() {
      return new InputMetadataDescriptor(new LinkedHashMap<>(parameters));
    }
  }
}
