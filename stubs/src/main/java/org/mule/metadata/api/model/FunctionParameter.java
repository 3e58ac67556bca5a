// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.io.Serializable;

public record FunctionParameter(String name, MetadataType type, boolean optional) implements Serializable {

  public String getName() {
    return name;
  }

  public MetadataType getType() {
    return type;
  }
}
