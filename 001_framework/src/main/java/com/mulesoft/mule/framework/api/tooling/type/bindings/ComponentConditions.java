package com.mulesoft.mule.framework.api.tooling.type.bindings;

import java.util.List;

import org.mule.runtime.api.metadata.resolving.MetadataFailure;

/**
 * The {@link BindingCondition}s of a component.
 */
public interface ComponentConditions {

  /**
   * @return the conditions on the event the component receives
   */
  List<BindingCondition> getPreConditions();

  /**
   * @return the conditions on the event the component produces
   */
  List<BindingCondition> getPostConditions();

  boolean isSuccessful();

  List<MetadataFailure> getFailures();
}
