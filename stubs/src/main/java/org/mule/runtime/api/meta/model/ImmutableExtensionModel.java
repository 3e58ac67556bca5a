// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.construct.ConstructModel;
import org.mule.runtime.api.meta.model.function.FunctionModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.SourceModel;

public class ImmutableExtensionModel implements ExtensionModel {

  private final String name;
  private final String description;
  private final XmlDslModel xmlDslModel;
  private final List<ConfigurationModel> configurationModels;
  private final List<ConnectionProviderModel> connectionProviders;
  private final List<OperationModel> operationModels;
  private final List<SourceModel> sourceModels;
  private final List<ConstructModel> constructModels;
  private final List<FunctionModel> functionModels;
  private final Set<ObjectType> types;
  private final Set<ImportedTypeModel> importedTypes;
  private final ArtifactCoordinates artifactCoordinates;
  private final Set<ModelProperty> modelProperties;

  public ImmutableExtensionModel(String name, String description, XmlDslModel xmlDslModel,
      List<ConfigurationModel> configurationModels, List<ConnectionProviderModel> connectionProviders,
      List<OperationModel> operationModels, List<SourceModel> sourceModels, List<ConstructModel> constructModels,
      List<FunctionModel> functionModels, Set<ObjectType> types, Set<ImportedTypeModel> importedTypes,
      ArtifactCoordinates artifactCoordinates, Set<ModelProperty> modelProperties) {
    this.name = name;
    this.description = description;
    this.xmlDslModel = xmlDslModel;
    this.configurationModels = List.copyOf(configurationModels);
    this.connectionProviders = List.copyOf(connectionProviders);
    this.operationModels = List.copyOf(operationModels);
    this.sourceModels = List.copyOf(sourceModels);
    this.constructModels = List.copyOf(constructModels);
    this.functionModels = List.copyOf(functionModels);
    this.types = Set.copyOf(types);
    this.importedTypes = Set.copyOf(importedTypes);
    this.artifactCoordinates = artifactCoordinates;
    this.modelProperties = Set.copyOf(modelProperties);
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
  public XmlDslModel getXmlDslModel() {
    return xmlDslModel;
  }

  @Override
  public List<ConfigurationModel> getConfigurationModels() {
    return configurationModels;
  }

  @Override
  public List<ConnectionProviderModel> getConnectionProviders() {
    return connectionProviders;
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
  public List<ConstructModel> getConstructModels() {
    return constructModels;
  }

  @Override
  public List<FunctionModel> getFunctionModels() {
    return functionModels;
  }

  @Override
  public Set<ObjectType> getTypes() {
    return types;
  }

  @Override
  public Set<ImportedTypeModel> getImportedTypes() {
    return importedTypes;
  }

  @Override
  public Optional<ArtifactCoordinates> getArtifactCoordinates() {
    return Optional.ofNullable(artifactCoordinates);
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }

  @Override
  public String toString() {
    return "ExtensionModel[" + name + "]";
  }
}
