package com.mulesoft.mule.framework.api.tooling.type.bindings;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;

/**
 * A type a binding must have for a parameter of a component.
 */
public interface BindingCondition {

  /**
   * @return the component whose parameter sets the condition
   */
  ComponentLocation conditionEmitter();

  /**
   * @return the component the condition applies to
   */
  Optional<ComponentLocation> conditionReceiver();

  ParameterModel getParameterModel();

  String bindingName();

  MetadataType bindingRequiredType();

  /**
   * @return why the condition could not be resolved, if it could not
   */
  Optional<MetadataFailure> getFailure();
}
