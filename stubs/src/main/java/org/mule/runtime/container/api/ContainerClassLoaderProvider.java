// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.container.api;

import java.net.URL;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public final class ContainerClassLoaderProvider {

  public static ArtifactClassLoader createContainerClassLoader(ModuleRepository moduleRepository, ClassLoader parent) {
    return new MuleArtifactClassLoader(new ArtifactDescriptor("container"), new URL[0], parent);
  }
}
