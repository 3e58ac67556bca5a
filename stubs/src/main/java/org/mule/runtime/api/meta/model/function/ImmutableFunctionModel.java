// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.function;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;

public class ImmutableFunctionModel extends ImmutableParameterizedModel implements FunctionModel {

  private final OutputModel output;

  public ImmutableFunctionModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
      OutputModel output, Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
    this.output = output;
  }

  @Override
  public OutputModel getOutput() {
    return output;
  }
}
