// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.Optional;
import java.util.Set;

public interface EnrichableModel {

  Set<ModelProperty> getModelProperties();

  default <T extends ModelProperty> Optional<T> getModelProperty(Class<T> propertyType) {
    return getModelProperties().stream().filter(propertyType::isInstance).map(propertyType::cast).findFirst();
  }
}
