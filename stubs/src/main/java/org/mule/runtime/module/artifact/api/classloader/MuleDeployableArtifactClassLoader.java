// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;
import java.util.List;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public class MuleDeployableArtifactClassLoader extends MuleArtifactClassLoader {

  private final List<ArtifactClassLoader> artifactPluginClassLoaders;

  public MuleDeployableArtifactClassLoader(ArtifactDescriptor artifactDescriptor, URL[] urls, ClassLoader parent,
                                           List<ArtifactClassLoader> artifactPluginClassLoaders) {
    super(artifactDescriptor, urls, parent);
    this.artifactPluginClassLoaders = artifactPluginClassLoaders;
  }

  public List<ArtifactClassLoader> getArtifactPluginClassLoaders() {
    return artifactPluginClassLoaders;
  }

  @Override
  public void dispose() {
    super.dispose();
    if (getParent() instanceof RegionClassLoader) {
      ((RegionClassLoader) getParent()).dispose();
    }
  }
}
