// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.config;

import java.util.List;

import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.connection.HasConnectionProviderModels;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.source.SourceModel;

public interface ConfigurationModel extends ParameterizedModel, EnrichableModel, HasConnectionProviderModels {

  List<OperationModel> getOperationModels();

  List<SourceModel> getSourceModels();
}
