// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

/**
 * Loads parent-first like a plain URLClassLoader, unlike the runtime's artifact class loaders,
 * which choose parent or child first per package through a lookup policy.
 */
public class MuleArtifactClassLoader extends URLClassLoader implements ArtifactClassLoader {

  private final ArtifactDescriptor artifactDescriptor;

  public MuleArtifactClassLoader(ArtifactDescriptor artifactDescriptor, URL[] urls, ClassLoader parent) {
    super(artifactDescriptor.getName(), urls, parent);
    this.artifactDescriptor = artifactDescriptor;
  }

  @Override
  public ClassLoader getClassLoader() {
    return this;
  }

  @Override
  public ArtifactDescriptor getArtifactDescriptor() {
    return artifactDescriptor;
  }

  Class<?> findLocalClass(String name) {
    synchronized (getClassLoadingLock(name)) {
      Class<?> loadedClass = findLoadedClass(name);
      if (loadedClass != null) {
        return loadedClass;
      }
      try {
        return findClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
  }

  @Override
  public void dispose() {
    try {
      close();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
