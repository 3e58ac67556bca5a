// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.deployable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.deployment.meta.MuleDeployableModel;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

public interface DeployableProjectModelBuilder {

  static DeployableProjectModelBuilder forMavenProject(File projectFolder, MavenConfiguration mavenConfiguration,
                                                       boolean exportAllResourcesAndPackagesIfEmptyLoaderDescriptor,
                                                       boolean includeTestDependencies) {
    // Both boolean flags are ignored in this stub, unlike the Mule runtime builder, which uses
    // them to export every resource and package and to include test dependencies.
    return () -> MuleProjectReader.readProject(projectFolder, mavenConfiguration);
  }

  static DeployableProjectModelBuilder forMuleProject(File packagedProjectFolder,
                                                      Optional<MuleDeployableModel> deployableModel) {
    return () -> MuleProjectReader.readPackagedProject(packagedProjectFolder);
  }

  static DeployableProjectModelBuilder forMavenRefreshProject(MuleProjectStructure projectStructure,
                                                              BundleDescriptor bundleDescriptor,
                                                              boolean includeTestDependencies,
                                                              List<BundleDependency> dependencies,
                                                              Set<BundleDescriptor> sharedLibraries,
                                                              Map<BundleDescriptor, List<BundleDependency>> additionalPluginDependencies,
                                                              MavenConfiguration mavenConfiguration) {
    return () -> MuleProjectReader.readProject(projectStructure.getProjectFolder(), mavenConfiguration);
  }

  DeployableProjectModel build();
}
