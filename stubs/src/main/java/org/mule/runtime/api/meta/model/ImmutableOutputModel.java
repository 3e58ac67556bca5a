// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.Set;

import org.mule.metadata.api.model.MetadataType;

public class ImmutableOutputModel implements OutputModel {

  private final MetadataType type;

  public ImmutableOutputModel(MetadataType type) {
    this.type = type;
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public boolean hasDynamicType() {
    return false;
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return Set.of();
  }
}
