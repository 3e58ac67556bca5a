// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.property;

import org.mule.runtime.api.meta.model.ModelProperty;

public class MetadataKeyPartModelProperty implements ModelProperty {

  private final int order;

  public MetadataKeyPartModelProperty(int order) {
    this.order = order;
  }

  public int getOrder() {
    return order;
  }
}
