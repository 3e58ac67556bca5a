package com.mulesoft.mule.framework.api.tooling.type.propagation;

import java.util.List;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * The type of a part of an event (payload, attributes, a variable or the error), and where it comes from.
 */
public interface TypedEventField {

  MetadataType getType();

  /**
   * @return the component that declares the field
   */
  Optional<ComponentLocation> getDeclarationLocation();

  /**
   * @return the last component that sets the field
   */
  Optional<ComponentLocation> getLastValueDefinitionLocation();

  /**
   * @return the components that use the field
   */
  List<ComponentLocation> getUsages();
}
