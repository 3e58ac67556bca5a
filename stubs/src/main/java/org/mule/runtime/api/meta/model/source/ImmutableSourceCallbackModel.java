// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.source;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;

public class ImmutableSourceCallbackModel extends ImmutableParameterizedModel implements SourceCallbackModel {

  public ImmutableSourceCallbackModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
      Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
  }
}
