package com.mulesoft.mule.framework.api.tooling.type.propagation;

import java.util.Optional;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * What a {@link TypePropagationSession} propagates the types to.
 */
public interface TypePropagationRequest {

  /**
   * @return the component to propagate the types to
   */
  ComponentLocation propagationTarget();

  /**
   * @return the type of the message that enters the flow, instead of the one its source produces
   */
  Optional<MessageMetadataType> getInitialMetadataTypeOverride();

  /**
   * @return whether to keep where each type is declared, set and used
   */
  boolean traceMetadataDefinitionLocation();
}
