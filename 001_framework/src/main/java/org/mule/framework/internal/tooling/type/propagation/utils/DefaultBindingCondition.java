/*
 * Holds one binding condition: the location that emits it, an optional receiving location, the
 * parameter model and binding name it concerns, the type the binding requires, and an optional
 * metadata failure. The constructor sets every value once, except the required type, which
 * updateType may replace later, so bindingRequiredType returns whichever type was set last.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import com.mulesoft.mule.framework.api.tooling.type.bindings.BindingCondition;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;

public class DefaultBindingCondition implements BindingCondition {

  private final ComponentLocation emitter;
  private final Optional<ComponentLocation> receiver;
  private final ParameterModel parameter;
  private final String name;
  /**
   * Not final, unlike the other fields, because updateType overwrites it after construction.
   */
  private MetadataType bindingType;
  private final Optional<MetadataFailure> possibleFailure;

  public DefaultBindingCondition(ComponentLocation emitter, Optional<ComponentLocation> receiver,
                                 ParameterModel parameter, String name, MetadataType bindingType,
                                 Optional<MetadataFailure> possibleFailure) {
    this.emitter = emitter;
    this.receiver = receiver;
    this.parameter = parameter;
    this.name = name;
    this.bindingType = bindingType;
    this.possibleFailure = possibleFailure;
  }


  @Override
  public ComponentLocation conditionEmitter() {
    return emitter;
  }

  @Override
  public Optional<ComponentLocation> conditionReceiver() {
    return receiver;
  }

  /**
   * Not one of the BindingCondition overrides here; it returns the failure given to the
   * constructor, which is empty when none was passed.
   */
  public Optional<MetadataFailure> getFailure() {
    return possibleFailure;
  }

  @Override
  public ParameterModel getParameterModel() {
    return parameter;
  }

  @Override
  public String bindingName() {
    return name;
  }

  @Override
  public MetadataType bindingRequiredType() {
    return bindingType;
  }

  public void updateType(MetadataType metadataType) {
    this.bindingType = metadataType;
  }
}
