// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.util.Collection;
import java.util.Optional;

public interface ObjectType extends MetadataType {

  Collection<ObjectFieldType> getFields();

  boolean isOpen();

  default Optional<ObjectFieldType> getFieldByName(String name) {
    return getFields().stream().filter(field -> field.getKey().getName().getLocalPart().equals(name)).findFirst();
  }
}
