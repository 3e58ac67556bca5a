// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;

public class ArtifactDescriptor {

  private final String name;
  private BundleDescriptor bundleDescriptor;
  private ClassLoaderConfiguration classLoaderConfiguration =
      new ClassLoaderConfiguration.ClassLoaderConfigurationBuilder().build();
  private File rootFolder;

  public ArtifactDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public BundleDescriptor getBundleDescriptor() {
    return bundleDescriptor;
  }

  public void setBundleDescriptor(BundleDescriptor bundleDescriptor) {
    this.bundleDescriptor = bundleDescriptor;
  }

  public ClassLoaderConfiguration getClassLoaderConfiguration() {
    return classLoaderConfiguration;
  }

  public void setClassLoaderConfiguration(ClassLoaderConfiguration classLoaderConfiguration) {
    this.classLoaderConfiguration = classLoaderConfiguration;
  }

  public File getRootFolder() {
    return rootFolder;
  }

  public void setRootFolder(File rootFolder) {
    this.rootFolder = rootFolder;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + name + "]";
  }
}
