// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.construct;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ComponentVisibility;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public class ImmutableConstructModel extends ImmutableParameterizedModel implements ConstructModel {

  private final List<? extends NestableElementModel> nestedComponents;
  private final StereotypeModel stereotype;
  private final Set<ErrorModel> errorModels;

  public ImmutableConstructModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
                                 List<? extends NestableElementModel> nestedComponents, StereotypeModel stereotype,
                                 Set<ErrorModel> errorModels, Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
    this.nestedComponents = List.copyOf(nestedComponents);
    this.stereotype = stereotype;
    this.errorModels = Set.copyOf(errorModels);
  }

  @Override
  public List<? extends NestableElementModel> getNestedComponents() {
    return nestedComponents;
  }

  @Override
  public StereotypeModel getStereotype() {
    return stereotype;
  }

  @Override
  public Set<ErrorModel> getErrorModels() {
    return errorModels;
  }

  /**
   * Visibility is fixed to public here, and the display and deprecation models are always empty,
   * whereas the real model returns what its constructor was given.
   */
  @Override
  public ComponentVisibility getVisibility() {
    return ComponentVisibility.PUBLIC;
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.empty();
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.empty();
  }
}
