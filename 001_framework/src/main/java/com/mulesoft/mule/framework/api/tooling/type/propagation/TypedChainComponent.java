package com.mulesoft.mule.framework.api.tooling.type.propagation;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;

/**
 * The types of the event that enters and leaves a component of a flow.
 */
public interface TypedChainComponent {

  ComponentLocation getLocation();

  /**
   * @return the types the component declares
   */
  Optional<ComponentMetadataTypesDescriptor> getMetadataTypesDescriptor();

  /**
   * @return the payload that leaves the component
   */
  TypedEventField getPayloadType();

  /**
   * @return the attributes that leave the component
   */
  Optional<TypedEventField> getAttributesType();

  /**
   * @return the payload that enters the component
   */
  Optional<TypedEventField> getInputPayloadType();

  /**
   * @return the attributes that enter the component
   */
  Optional<TypedEventField> getInputAttributesType();

  /**
   * @return the error in scope of the component
   */
  Optional<TypedEventField> getErrorType();

  /**
   * @return the variables in scope of the component, by name
   */
  Map<String, TypedEventField> getVarsInScopeTypes();

  /**
   * @return the variables the component sets, by name
   */
  Map<String, TypedEventField> getOutputVarTypes();
}
