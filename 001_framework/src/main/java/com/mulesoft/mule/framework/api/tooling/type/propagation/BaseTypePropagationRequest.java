/*
 * Minimal TypePropagationRequest that only names the target component, with no override of the
 * initial message type and no tracing of where metadata is defined.
 */
package com.mulesoft.mule.framework.api.tooling.type.propagation;

import java.util.Optional;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * A {@link TypePropagationRequest} to a component, with the message its flow's source produces and without tracing.
 */
public class BaseTypePropagationRequest implements TypePropagationRequest {

  private final ComponentLocation propagationTarget;

  public BaseTypePropagationRequest(ComponentLocation propagationTarget) {
    this.propagationTarget = propagationTarget;
  }

  @Override
  public ComponentLocation propagationTarget() {
    return propagationTarget;
  }

  @Override
  public Optional<MessageMetadataType> getInitialMetadataTypeOverride() {
    // Empty, so propagation starts from the message produced by the flow's source.
    return Optional.empty();
  }

  @Override
  public boolean traceMetadataDefinitionLocation() {
    // No definition locations are recorded.
    return false;
  }
}
