// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.nested;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;

public class ImmutableNestedChainModel extends ImmutableParameterizedModel implements NestedChainModel {

  private final ChainExecutionOccurrence chainExecutionOccurrence;

  public ImmutableNestedChainModel(String name, String description, ChainExecutionOccurrence chainExecutionOccurrence,
      Set<ModelProperty> modelProperties) {
    super(name, description, List.of(), modelProperties);
    this.chainExecutionOccurrence = chainExecutionOccurrence;
  }

  @Override
  public ChainExecutionOccurrence getChainExecutionOccurrence() {
    return chainExecutionOccurrence;
  }

  @Override
  public List<? extends NestableElementModel> getNestedComponents() {
    return List.of();
  }
}
