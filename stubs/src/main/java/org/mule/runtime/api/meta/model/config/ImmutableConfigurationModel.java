// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.config;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.source.SourceModel;

public class ImmutableConfigurationModel extends ImmutableParameterizedModel implements ConfigurationModel {

  private final List<OperationModel> operationModels;
  private final List<SourceModel> sourceModels;
  private final List<ConnectionProviderModel> connectionProviders;

  public ImmutableConfigurationModel(String name, String description, List<ParameterGroupModel> parameterGroupModels,
                                     List<OperationModel> operationModels, List<SourceModel> sourceModels,
                                     List<ConnectionProviderModel> connectionProviders, Set<ModelProperty> modelProperties) {
    super(name, description, parameterGroupModels, modelProperties);
    this.operationModels = List.copyOf(operationModels);
    this.sourceModels = List.copyOf(sourceModels);
    this.connectionProviders = List.copyOf(connectionProviders);
  }

  @Override
  public List<OperationModel> getOperationModels() {
    return operationModels;
  }

  @Override
  public List<SourceModel> getSourceModels() {
    return sourceModels;
  }

  @Override
  public List<ConnectionProviderModel> getConnectionProviders() {
    return connectionProviders;
  }
}
