// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.io.Serializable;

public record ObjectFieldType(ObjectKeyType key, MetadataType value, boolean required) implements Serializable {

  public ObjectKeyType getKey() {
    return key;
  }

  public MetadataType getValue() {
    return value;
  }

  public boolean isRequired() {
    return required;
  }
}
