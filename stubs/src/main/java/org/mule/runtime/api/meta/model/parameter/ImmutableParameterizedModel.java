// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.ModelProperty;

public class ImmutableParameterizedModel implements ParameterizedModel, EnrichableModel {

  private final String name;
  private final String description;
  private final List<ParameterGroupModel> parameterGroupModels;
  private final Set<ModelProperty> modelProperties;

  public ImmutableParameterizedModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
      Set<ModelProperty> modelProperties) {
    this.name = name;
    this.description = description;
    this.parameterGroupModels = List.copyOf(parameterGroupModels);
    this.modelProperties = Set.copyOf(modelProperties);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public List<ParameterGroupModel> getParameterGroupModels() {
    return parameterGroupModels;
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + name + "]";
  }
}
