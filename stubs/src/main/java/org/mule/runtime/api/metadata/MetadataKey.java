// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.util.Set;

public record MetadataKey(String id, Set<MetadataKey> childs) implements Serializable {

  public String getId() {
    return id;
  }
}
