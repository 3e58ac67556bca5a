// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

public class ArtifactPluginDescriptor extends ArtifactDescriptor {

  public ArtifactPluginDescriptor(String name) {
    super(name);
  }
}
