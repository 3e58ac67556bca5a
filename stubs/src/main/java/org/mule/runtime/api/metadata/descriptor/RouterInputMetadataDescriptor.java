// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import java.util.Map;

import org.mule.metadata.message.api.MessageMetadataType;

public record RouterInputMetadataDescriptor(Map<String, ParameterMetadataDescriptor> parameters,
    Map<String, MessageMetadataType> routeInputMessageTypes) implements BaseInputMetadataDescriptor {
  @Override
  public Map<String, ParameterMetadataDescriptor> getAllParameters() {
    return parameters;
  }

  public Map<String, MessageMetadataType> getRouteInputMessageTypes() {
    return routeInputMessageTypes;
  }
}
