// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.operation;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ImmutableConnectableComponentModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public class ImmutableOperationModel extends ImmutableConnectableComponentModel implements OperationModel {

  public ImmutableOperationModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
                                 List<? extends NestableElementModel> nestedComponents, OutputModel output,
                                 OutputModel outputAttributes, StereotypeModel stereotype, Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, nestedComponents, output, outputAttributes, stereotype, modelProperties);
  }

  @Override
  public boolean isBlocking() {
    return true;
  }

  @Override
  public ExecutionType getExecutionType() {
    return ExecutionType.CPU_LITE;
  }
}
