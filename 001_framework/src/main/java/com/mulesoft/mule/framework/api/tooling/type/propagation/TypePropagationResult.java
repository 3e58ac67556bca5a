package com.mulesoft.mule.framework.api.tooling.type.propagation;

import com.mulesoft.mule.framework.api.tooling.type.bindings.ComponentConditions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * The types of the events at the components of an application.
 */
public interface TypePropagationResult {

  /**
   * @return whether the types could be propagated
   */
  boolean isValid();

  /**
   * @return the types at the component in the given location
   */
  Optional<TypedChainComponent> getTypedComponent(ComponentLocation location);

  Stream<ComponentPropagationResult> getComponentPropagationResults();

  /**
   * @return why the types could not be propagated
   */
  List<I18nMessage> failureMessages();

  /**
   * @return the binding conditions of each component
   */
  Map<ComponentLocation, ComponentConditions> retrieveConditions();

  /**
   * The types at one component.
   */
  interface ComponentPropagationResult {

    ComponentLocation getLocation();

    TypedChainComponent getTypedChainComponent();
  }
}
