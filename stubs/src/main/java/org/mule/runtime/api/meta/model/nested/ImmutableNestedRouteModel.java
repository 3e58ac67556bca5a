// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.nested;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;

public class ImmutableNestedRouteModel extends ImmutableParameterizedModel implements NestedRouteModel {

  private final List<? extends NestableElementModel> nestedComponents;

  public ImmutableNestedRouteModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
      List<? extends NestableElementModel> nestedComponents, Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
    this.nestedComponents = List.copyOf(nestedComponents);
  }

  @Override
  public List<? extends NestableElementModel> getNestedComponents() {
    return nestedComponents;
  }
}
