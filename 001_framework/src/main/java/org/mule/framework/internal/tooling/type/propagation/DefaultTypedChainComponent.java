/*
 * Immutable holder of the type information computed for one component in a chain: the payload,
 * attributes and variable types it sees on entry, the types it leaves as output, an optional error
 * type, and its location and metadata descriptor. The constructor stores each argument as given
 * and every getter returns the stored reference, so the variable maps stay shared with whoever
 * built them.
 */
package org.mule.framework.internal.tooling.type.propagation;

import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedChainComponent;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedEventField;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;

/**
 * Default implementation of {@link TypedChainComponent}
 */
public class DefaultTypedChainComponent implements TypedChainComponent {

  private final ComponentLocation location;
  private final Optional<ComponentMetadataTypesDescriptor> metadataTypesDescriptor;
  private final Optional<TypedEventField> inputPayload;
  private final Optional<TypedEventField> inputAttributes;
  /**
   * Output payload type, returned as stored, so a null passed in comes back as null rather than as
   * an empty Optional.
   */
  private final TypedEventField payloadType;
  private final TypedEventField attributesType;
  private final Map<String, TypedEventField> inputVariables;
  private final Map<String, TypedEventField> outputVariables;
  private final Optional<TypedEventField> errorType;

  /**
   * Parameters alternate input then output for payload, then for attributes; swapping two adjacent
   * TypedEventField arguments still compiles, so callers must keep this order.
   */
  public DefaultTypedChainComponent(ComponentLocation location,
                                    Optional<ComponentMetadataTypesDescriptor> metadataTypesDescriptor,
                                    Optional<TypedEventField> inputPayload,
                                    TypedEventField payloadType,
                                    Optional<TypedEventField> inputAttributes,
                                    TypedEventField attributes,
                                    Map<String, TypedEventField> inputVariables,
                                    Map<String, TypedEventField> outputVariables,
                                    Optional<TypedEventField> errorType) {
    this.location = location;
    this.metadataTypesDescriptor = metadataTypesDescriptor;
    this.inputPayload = inputPayload;
    this.payloadType = payloadType;
    this.inputAttributes = inputAttributes;
    this.inputVariables = inputVariables;
    this.attributesType = attributes;
    this.outputVariables = outputVariables;
    this.errorType = errorType;
  }

  public ComponentLocation getLocation() {
    return location;
  }

  @Override
  public Optional<ComponentMetadataTypesDescriptor> getMetadataTypesDescriptor() {
    return metadataTypesDescriptor;
  }

  @Override
  public TypedEventField getPayloadType() {
    return payloadType;
  }

  @Override
  public Optional<TypedEventField> getInputAttributesType() {
    return inputAttributes;
  }

  @Override
  public Optional<TypedEventField> getInputPayloadType() {
    return inputPayload;
  }

  /**
   * Wraps the stored attributes type on each call, so a null attributes argument yields an empty
   * Optional.
   */
  @Override
  public Optional<TypedEventField> getAttributesType() {
    return Optional.ofNullable(attributesType);
  }

  public Optional<TypedEventField> getErrorType() {
    return errorType;
  }

  /**
   * Variables visible to the component on entry, keyed by variable name.
   */
  @Override
  public Map<String, TypedEventField> getVarsInScopeTypes() {
    return inputVariables;
  }

  /**
   * Variables the component leaves as output, keyed by variable name.
   */
  @Override
  public Map<String, TypedEventField> getOutputVarTypes() {
    return outputVariables;
  }

}
