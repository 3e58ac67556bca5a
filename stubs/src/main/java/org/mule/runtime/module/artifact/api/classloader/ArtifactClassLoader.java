// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.classloader;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public interface ArtifactClassLoader {

  ClassLoader getClassLoader();

  ArtifactDescriptor getArtifactDescriptor();

  void dispose();
}
