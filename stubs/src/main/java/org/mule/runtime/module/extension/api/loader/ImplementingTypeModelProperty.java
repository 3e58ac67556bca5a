// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.loader;

import org.mule.runtime.api.meta.model.ModelProperty;

public class ImplementingTypeModelProperty implements ModelProperty {

  private final Class<?> type;

  public ImplementingTypeModelProperty(Class<?> type) {
    this.type = type;
  }

  public Class<?> getType() {
    return type;
  }
}
