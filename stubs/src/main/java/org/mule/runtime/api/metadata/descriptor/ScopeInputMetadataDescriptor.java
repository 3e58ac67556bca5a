// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import java.util.Map;

import org.mule.metadata.message.api.MessageMetadataType;

public record ScopeInputMetadataDescriptor(Map<String, ParameterMetadataDescriptor> parameters,
    MessageMetadataType chainInputMessageType) implements BaseInputMetadataDescriptor {
  @Override
  public Map<String, ParameterMetadataDescriptor> getAllParameters() {
    return parameters;
  }

  public MessageMetadataType getChainInputMessageType() {
    return chainInputMessageType;
  }
}
