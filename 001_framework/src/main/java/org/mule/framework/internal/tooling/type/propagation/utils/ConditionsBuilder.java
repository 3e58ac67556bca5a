/*
 * Collects binding preconditions, postconditions and metadata failures for one component, then
 * wraps them into a ComponentConditions result. Callers chain the with methods and finish with
 * build(). Any recorded failure makes the result unsuccessful. A precondition whose parameter is a
 * collection is also kept aside, so callers can look it up before building.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import com.mulesoft.mule.framework.api.tooling.type.bindings.BindingCondition;
import com.mulesoft.mule.framework.api.tooling.type.bindings.ComponentConditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.metadata.resolving.MetadataFailure;

public class ConditionsBuilder {

  private final List<BindingCondition> preconditions = new ArrayList<>();

  private BindingCondition collectionCondition = null;
  private final List<BindingCondition> postconditions = new ArrayList<>();
  private final List<MetadataFailure> failures = new ArrayList<>();
  private boolean success = true;

  public ConditionsBuilder withPreCondition(BindingCondition condition) {
    // The null check on the parameter model comes first, so CoreUtils is never handed null. When
    // several collection preconditions are added, the last one wins, but every one still lands in
    // the precondition list.
    if (condition.getParameterModel() != null && CoreUtils.isCollectionParameter(condition.getParameterModel())) {
      this.collectionCondition = condition;
    }
    this.preconditions.add(condition);
    return this;
  }

  public ConditionsBuilder withPostCondition(BindingCondition condition) {
    this.postconditions.add(condition);
    return this;
  }

  public ConditionsBuilder withFailure(MetadataFailure failure) {
    this.failures.add(failure);
    // Success only goes from true to false, and nothing resets it, so a single failure marks the
    // whole result unsuccessful.
    this.success = false;
    return this;
  }

  public ConditionsBuilder withFailures(List<MetadataFailure> failures) {
    // An empty list adds nothing and leaves success untouched.
    failures.forEach(this::withFailure);
    return this;
  }

  public Optional<BindingCondition> getCoreCollectionPreCondition() {
    return Optional.ofNullable(collectionCondition);
  }

  public ComponentConditions build() {
    return new ComponentConditionsImpl(this.preconditions, this.postconditions, this.success, this.failures);
  }

  private static class ComponentConditionsImpl implements ComponentConditions {

    private final List<BindingCondition> preconditions;
    private final List<BindingCondition> postconditions;
    private final boolean success;
    private final List<MetadataFailure> failures;

    private ComponentConditionsImpl(List<BindingCondition> preconditions, List<BindingCondition> postconditions,
                                    boolean success, List<MetadataFailure> failures) {
      // These are read-only views over the builder's own lists, not copies, so conditions added
      // after build() still show up in the result; build once, at the end.
      this.preconditions = Collections.unmodifiableList(preconditions);
      this.postconditions = Collections.unmodifiableList(postconditions);
      this.success = success;
      this.failures = failures;
    }

    @Override
    public List<BindingCondition> getPreConditions() {
      return preconditions;
    }

    @Override
    public List<BindingCondition> getPostConditions() {
      return postconditions;
    }

    @Override
    public boolean isSuccessful() {
      return success;
    }

    @Override
    public List<MetadataFailure> getFailures() {
      return failures;
    }

  }

}
