// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.model;

import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;

public class ImmutableOutputModel implements OutputModel {

  private final String description;
  private final MetadataType type;
  private final boolean dynamicType;
  private final Set<ModelProperty> modelProperties;

  public ImmutableOutputModel(String description, MetadataType type, boolean dynamicType,
                              Set<ModelProperty> modelProperties) {
    this.description = description;
    this.type = type;
    this.dynamicType = dynamicType;
    this.modelProperties = modelProperties;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public boolean hasDynamicType() {
    return dynamicType;
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }
}
