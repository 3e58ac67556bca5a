// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.connection;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;

public class ImmutableConnectionProviderModel extends ImmutableParameterizedModel implements ConnectionProviderModel {

  private final boolean supportsConnectivityTesting;

  public ImmutableConnectionProviderModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
      boolean supportsConnectivityTesting, Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
    this.supportsConnectivityTesting = supportsConnectivityTesting;
  }

  @Override
  public boolean supportsConnectivityTesting() {
    return supportsConnectivityTesting;
  }
}
