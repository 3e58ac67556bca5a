// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.property;

import org.mule.runtime.api.meta.model.ModelProperty;

public class ClassLoaderModelProperty implements ModelProperty {

  private final ClassLoader classLoader;

  public ClassLoaderModelProperty(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }
}
