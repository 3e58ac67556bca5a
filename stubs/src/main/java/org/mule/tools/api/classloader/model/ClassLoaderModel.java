// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.tools.api.classloader.model;

import java.util.List;

public class ClassLoaderModel {

  private final List<Artifact> dependencies;

  public ClassLoaderModel(List<Artifact> dependencies) {
    this.dependencies = dependencies;
  }

  public List<Artifact> getDependencies() {
    return dependencies;
  }
}
