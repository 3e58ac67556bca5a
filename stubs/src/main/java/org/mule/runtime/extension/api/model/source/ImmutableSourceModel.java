// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.model.source;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ComponentVisibility;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.notification.NotificationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.source.SourceCallbackModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.extension.api.model.AbstractConnectableComponentModel;

public class ImmutableSourceModel extends AbstractConnectableComponentModel implements SourceModel {

  private final boolean hasResponse;
  private final boolean runsOnPrimaryNodeOnly;
  private final Optional<SourceCallbackModel> successCallback;
  private final Optional<SourceCallbackModel> errorCallback;
  private final Optional<SourceCallbackModel> terminateCallback;

  public ImmutableSourceModel(String name, String description, boolean hasResponse, boolean runsOnPrimaryNodeOnly,
                              List<ParameterGroupModel> parameterGroupModels,
                              List<? extends NestableElementModel> nestedComponents, OutputModel output,
                              OutputModel outputAttributes, Optional<SourceCallbackModel> successCallback,
                              Optional<SourceCallbackModel> errorCallback, Optional<SourceCallbackModel> terminateCallback,
                              boolean requiresConnection, boolean transactional, boolean supportsStreaming,
                              DisplayModel displayModel, StereotypeModel stereotype, Set<ErrorModel> errorModels,
                              ComponentVisibility visibility, Set<ModelProperty> modelProperties,
                              Set<NotificationModel> notificationModels, DeprecationModel deprecationModel) {
    super(name, description, parameterGroupModels, nestedComponents, output, outputAttributes, requiresConnection,
          transactional, supportsStreaming, displayModel, errorModels, stereotype, visibility, modelProperties,
          notificationModels, deprecationModel);
    this.hasResponse = hasResponse;
    this.runsOnPrimaryNodeOnly = runsOnPrimaryNodeOnly;
    this.successCallback = successCallback;
    this.errorCallback = errorCallback;
    this.terminateCallback = terminateCallback;
  }

  @Override
  public boolean hasResponse() {
    return hasResponse;
  }

  @Override
  public boolean runsOnPrimaryNodeOnly() {
    return runsOnPrimaryNodeOnly;
  }

  @Override
  public Optional<SourceCallbackModel> getSuccessCallback() {
    return successCallback;
  }

  @Override
  public Optional<SourceCallbackModel> getErrorCallback() {
    return errorCallback;
  }

  @Override
  public Optional<SourceCallbackModel> getTerminateCallback() {
    return terminateCallback;
  }
}
