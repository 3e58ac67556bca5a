// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.deployable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.mule.runtime.api.deployment.meta.MuleDeployableModel;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

public class DeployableProjectModel {

  private final List<String> packages;
  private final List<String> resources;
  private final List<Path> resourcesPath;
  private final BundleDescriptor bundleDescriptor;
  private final Supplier<? extends MuleDeployableModel> deployableModel;
  private final File projectFolder;
  private final List<BundleDependency> dependencies;
  private final Map<BundleDescriptor, List<BundleDependency>> additionalPluginDependencies;
  private final Optional<MuleProjectStructure> projectStructure;

  public DeployableProjectModel(List<String> packages, List<String> resources, List<Path> resourcesPath,
                                BundleDescriptor bundleDescriptor, Supplier<? extends MuleDeployableModel> deployableModel,
                                File projectFolder, List<BundleDependency> dependencies, Set<BundleDescriptor> sharedLibraries,
                                Map<BundleDescriptor, List<BundleDependency>> additionalPluginDependencies) {
    this(packages, resources, resourcesPath, bundleDescriptor, deployableModel, projectFolder, dependencies, sharedLibraries,
         additionalPluginDependencies, Optional.empty());
  }

  public DeployableProjectModel(List<String> packages, List<String> resources, List<Path> resourcesPath,
                                BundleDescriptor bundleDescriptor, Supplier<? extends MuleDeployableModel> deployableModel,
                                File projectFolder, List<BundleDependency> dependencies, Set<BundleDescriptor> sharedLibraries,
                                Map<BundleDescriptor, List<BundleDependency>> additionalPluginDependencies,
                                Optional<MuleProjectStructure> projectStructure) {
    // The sharedLibraries argument is dropped here and no getter returns it, unlike the Mule
    // runtime class, which keeps the shared libraries as part of the model.
    this.packages = packages;
    this.resources = resources;
    this.resourcesPath = resourcesPath;
    this.bundleDescriptor = bundleDescriptor;
    this.deployableModel = deployableModel;
    this.projectFolder = projectFolder;
    this.dependencies = dependencies;
    this.additionalPluginDependencies = additionalPluginDependencies;
    this.projectStructure = projectStructure;
  }

  public void validate() {
    if (bundleDescriptor == null || getDeployableModel() == null) {
      throw new IllegalStateException("The project at " + projectFolder + " has no bundle descriptor or deployable model");
    }
    for (Path resourcePath : resourcesPath) {
      if (!Files.exists(resourcePath)) {
        throw new IllegalStateException("Resource path " + resourcePath + " does not exist");
      }
    }
  }

  public List<String> getPackages() {
    return packages;
  }

  public List<String> getResources() {
    return resources;
  }

  public List<Path> getResourcesPath() {
    return resourcesPath;
  }

  public BundleDescriptor getBundleDescriptor() {
    return bundleDescriptor;
  }

  public MuleDeployableModel getDeployableModel() {
    return deployableModel.get();
  }

  public File getProjectFolder() {
    return projectFolder;
  }

  public List<BundleDependency> getDependencies() {
    return dependencies;
  }

  public Map<BundleDescriptor, List<BundleDependency>> getAdditionalPluginDependencies() {
    return additionalPluginDependencies;
  }

  public Optional<MuleProjectStructure> getProjectStructure() {
    return projectStructure;
  }
}
