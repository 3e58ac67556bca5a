// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.artifact;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public interface ServiceClassLoaderFactory {

  ArtifactClassLoader create(String artifactId, ServiceDescriptor descriptor, ArtifactClassLoader parent);
}
