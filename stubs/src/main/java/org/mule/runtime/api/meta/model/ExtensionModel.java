// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.meta.DescribedObject;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.HasConnectionProviderModels;
import org.mule.runtime.api.meta.model.construct.ConstructModel;
import org.mule.runtime.api.meta.model.function.FunctionModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.SourceModel;

public interface ExtensionModel extends NamedObject, DescribedObject, EnrichableModel, HasConnectionProviderModels {

  XmlDslModel getXmlDslModel();

  List<ConfigurationModel> getConfigurationModels();

  default Optional<ConfigurationModel> getConfigurationModel(String name) {
    return getConfigurationModels().stream().filter(model -> model.getName().equals(name)).findFirst();
  }

  List<OperationModel> getOperationModels();

  List<SourceModel> getSourceModels();

  List<ConstructModel> getConstructModels();

  List<FunctionModel> getFunctionModels();

  Set<ObjectType> getTypes();

  Set<ImportedTypeModel> getImportedTypes();

  Optional<ArtifactCoordinates> getArtifactCoordinates();
}
