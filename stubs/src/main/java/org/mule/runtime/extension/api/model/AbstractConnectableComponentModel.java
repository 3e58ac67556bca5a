// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ComponentVisibility;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.notification.NotificationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public abstract class AbstractConnectableComponentModel implements ConnectableComponentModel {

  private final String name;
  private final String description;
  private final List<ParameterGroupModel> parameterGroupModels;
  private final List<? extends NestableElementModel> nestedComponents;
  private final OutputModel output;
  private final OutputModel outputAttributes;
  private final boolean requiresConnection;
  private final boolean transactional;
  private final boolean supportsStreaming;
  private final DisplayModel displayModel;
  private final Set<ErrorModel> errorModels;
  private final StereotypeModel stereotype;
  private final ComponentVisibility visibility;
  private final Set<ModelProperty> modelProperties;
  private final Set<NotificationModel> notificationModels;
  private final DeprecationModel deprecationModel;

  protected AbstractConnectableComponentModel(String name, String description,
                                              List<ParameterGroupModel> parameterGroupModels,
                                              List<? extends NestableElementModel> nestedComponents, OutputModel output,
                                              OutputModel outputAttributes, boolean requiresConnection,
                                              boolean transactional, boolean supportsStreaming, DisplayModel displayModel,
                                              Set<ErrorModel> errorModels, StereotypeModel stereotype,
                                              ComponentVisibility visibility, Set<ModelProperty> modelProperties,
                                              Set<NotificationModel> notificationModels,
                                              DeprecationModel deprecationModel) {
    // The name is stored without any check, even if null or empty. In Mule a null or empty name
    // makes the model constructor throw IllegalArgumentException.
    this.name = name;
    this.description = description;
    this.parameterGroupModels = parameterGroupModels;
    this.nestedComponents = nestedComponents;
    this.output = output;
    this.outputAttributes = outputAttributes;
    this.requiresConnection = requiresConnection;
    this.transactional = transactional;
    this.supportsStreaming = supportsStreaming;
    this.displayModel = displayModel;
    this.errorModels = errorModels;
    this.stereotype = stereotype;
    this.visibility = visibility;
    this.modelProperties = modelProperties;
    this.notificationModels = notificationModels;
    this.deprecationModel = deprecationModel;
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
  public List<? extends NestableElementModel> getNestedComponents() {
    return nestedComponents;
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
    return requiresConnection;
  }

  @Override
  public boolean isTransactional() {
    return transactional;
  }

  @Override
  public boolean supportsStreaming() {
    return supportsStreaming;
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.ofNullable(displayModel);
  }

  @Override
  public Set<ErrorModel> getErrorModels() {
    return errorModels;
  }

  @Override
  public StereotypeModel getStereotype() {
    return stereotype;
  }

  @Override
  public ComponentVisibility getVisibility() {
    return visibility;
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }

  @Override
  public Set<NotificationModel> getNotificationModels() {
    return notificationModels;
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.ofNullable(deprecationModel);
  }
}
