// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.model.operation;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ComponentVisibility;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.notification.NotificationModel;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.extension.api.model.AbstractConnectableComponentModel;

public class ImmutableOperationModel extends AbstractConnectableComponentModel implements OperationModel {

  private final boolean blocking;
  private final ExecutionType executionType;

  public ImmutableOperationModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
                                 List<? extends NestableElementModel> nestedComponents, OutputModel output,
                                 OutputModel outputAttributes, boolean blocking, ExecutionType executionType,
                                 boolean requiresConnection, boolean transactional, boolean supportsStreaming,
                                 DisplayModel displayModel, Set<ErrorModel> errorModels, StereotypeModel stereotype,
                                 ComponentVisibility visibility, Set<ModelProperty> modelProperties,
                                 Set<NotificationModel> notificationModels, DeprecationModel deprecationModel) {
    super(name, description, parameterGroupModels, nestedComponents, output, outputAttributes, requiresConnection,
          transactional, supportsStreaming, displayModel, errorModels, stereotype, visibility, modelProperties,
          notificationModels, deprecationModel);
    this.blocking = blocking;
    this.executionType = executionType;
  }

  @Override
  public boolean isBlocking() {
    return blocking;
  }

  @Override
  public ExecutionType getExecutionType() {
    return executionType;
  }
}
