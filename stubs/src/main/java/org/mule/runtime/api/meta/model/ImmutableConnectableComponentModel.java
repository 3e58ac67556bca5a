// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.notification.NotificationModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public abstract class ImmutableConnectableComponentModel extends ImmutableParameterizedModel implements ConnectableComponentModel {

  private final List<? extends NestableElementModel> nestedComponents;
  private final OutputModel output;
  private final OutputModel outputAttributes;
  private final StereotypeModel stereotype;

  protected ImmutableConnectableComponentModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
                                               List<? extends NestableElementModel> nestedComponents, OutputModel output,
                                               OutputModel outputAttributes, StereotypeModel stereotype,
                                               Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
    this.nestedComponents = List.copyOf(nestedComponents);
    this.output = output;
    this.outputAttributes = outputAttributes;
    this.stereotype = stereotype;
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
    return Set.of();
  }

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

  @Override
  public OutputModel getOutput() {
    return output;
  }

  @Override
  public OutputModel getOutputAttributes() {
    return outputAttributes;
  }

  @Override
  public boolean requiresConnection() {
    return true;
  }

  @Override
  public boolean isTransactional() {
    return false;
  }

  @Override
  public boolean supportsStreaming() {
    return false;
  }

  @Override
  public Set<NotificationModel> getNotificationModels() {
    return Set.of();
  }
}
