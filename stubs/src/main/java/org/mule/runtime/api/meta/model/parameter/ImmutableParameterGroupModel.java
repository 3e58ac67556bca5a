// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;

public class ImmutableParameterGroupModel implements ParameterGroupModel {

  private final String name;
  private final String description;
  private final List<ParameterModel> parameters;
  private final boolean showInDsl;
  private final Set<ModelProperty> modelProperties;

  public ImmutableParameterGroupModel(String name, String description, List<ParameterModel> parameters, boolean showInDsl,
                                      Set<ModelProperty> modelProperties) {
    this.name = name;
    this.description = description;
    this.parameters = List.copyOf(parameters);
    this.showInDsl = showInDsl;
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
  public List<ParameterModel> getParameterModels() {
    return parameters;
  }

  @Override
  public List<ExclusiveParametersModel> getExclusiveParametersModels() {
    return List.of();
  }

  @Override
  public boolean isShowInDsl() {
    return showInDsl;
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.empty();
  }

  @Override
  public Optional<LayoutModel> getLayoutModel() {
    return Optional.empty();
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }
}
