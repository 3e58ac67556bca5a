// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.model.parameter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.parameter.ExclusiveParametersModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

public class ImmutableParameterGroupModel implements ParameterGroupModel {

  private final String name;
  private final String description;
  private final List<ParameterModel> parameterModels;
  private final List<ExclusiveParametersModel> exclusiveParametersModels;
  private final boolean showInDsl;
  private final DisplayModel displayModel;
  private final LayoutModel layoutModel;
  private final Set<ModelProperty> modelProperties;

  public ImmutableParameterGroupModel(String name, String description, List<ParameterModel> parameterModels,
                                      List<ExclusiveParametersModel> exclusiveParametersModels, boolean showInDsl,
                                      DisplayModel displayModel, LayoutModel layoutModel,
                                      Set<ModelProperty> modelProperties) {
    // The name is stored as given, even when null or blank; the Mule runtime's class rejects a
    // null or blank name when it is constructed.
    this.name = name;
    this.description = description;
    this.parameterModels = parameterModels;
    this.exclusiveParametersModels = exclusiveParametersModels;
    this.showInDsl = showInDsl;
    this.displayModel = displayModel;
    this.layoutModel = layoutModel;
    this.modelProperties = modelProperties;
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
    return parameterModels;
  }

  @Override
  public List<ExclusiveParametersModel> getExclusiveParametersModels() {
    return exclusiveParametersModels;
  }

  @Override
  public boolean isShowInDsl() {
    return showInDsl;
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.ofNullable(displayModel);
  }

  @Override
  public Optional<LayoutModel> getLayoutModel() {
    return Optional.ofNullable(layoutModel);
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }
}
