/*
 * Helpers that build the pieces of a refreshed deployable artifact from a base one.
 * doCreateDeployableProjectModel rebuilds a project model from the base artifact's project
 * structure, bundle descriptor and Maven configuration. populateFolderUrls turns a model's
 * resource paths and a class path entry into URLs. configureDescriptor copies fixed settings from
 * a base descriptor onto a new one and takes exported packages, resources and config files from
 * the model.
 */
package org.mule.framework.internal.builder.artifact;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mule.framework.internal.DefaultDeployableProjectModel;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModelBuilder;
import org.mule.runtime.module.artifact.activation.api.deployable.MuleProjectStructure;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfiguration;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;

public final class RefreshConfigurerUtils {

  private RefreshConfigurerUtils() {}

  /**
   * Creates a {@link DeployableProjectModel} for a refresh, based on the project structure, bundle descriptor and maven
   * configuration of the base artifact.
   */
  public static DeployableProjectModel doCreateDeployableProjectModel(FrameworkDeployableArtifact baseFrameworkDeployableArtifact) {
    // Only a DefaultDeployableProjectModel carries a project structure here, so an absent model,
    // another model type or an empty structure all end in IllegalStateException.
    final MuleProjectStructure baseProjectStructure = baseFrameworkDeployableArtifact.getDeployableProjectModel()
        .filter(DefaultDeployableProjectModel.class::isInstance)
        .flatMap(model -> ((DefaultDeployableProjectModel) model).getProjectStructure())
        .orElseThrow(() -> new IllegalStateException("'baseMuleFramework' was not created from a project."));

    MuleDeployableArtifactClassLoader baseExecutionClassLoader = baseFrameworkDeployableArtifact.getExecutionClassLoader();

    // The bundle descriptor comes from the execution class loader's artifact descriptor; the
    // remaining collection arguments are passed empty and the flag as true.
    return DeployableProjectModelBuilder
        .forMavenRefreshProject(baseProjectStructure, baseExecutionClassLoader.getArtifactDescriptor()
            .getBundleDescriptor(), true,
                                Collections.emptyList(), Collections.emptySet(), Collections.emptyMap(),
                                baseFrameworkDeployableArtifact.getMavenConfiguration())
        .build();
  }

  /**
   * Populates the deployable artifact descriptor folder urls using classes and resources from base deployable project model
   */
  public static Set<URL> populateFolderUrls(DeployableProjectModel model, Path classPathEntry) {
    try {
      Set<URL> folderUrls = new HashSet<>();
      // Every resource path is added whether or not it exists on disk.
      for (Path resource : model.getResourcesPath()) {
        folderUrls.add(resource.toUri().toURL());
      }
      // The class path entry is added only when the model exports at least one package, the entry
      // is non-null and it exists; a model with no packages yields resource URLs only.
      if (!model.getPackages().isEmpty() && classPathEntry != null) {
        File target = classPathEntry.toFile();
        if (target.exists()) {
          folderUrls.add(target.toURI().toURL());
        }
      }
      return folderUrls;
    } catch (MalformedURLException e) {
      // MalformedURLException from toURL is rethrown unchecked as MuleRuntimeException.
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Base descriptor values are copied first, so only the class loader configuration and config
   * resources differ between the two descriptors.
   */
  public static void configureDescriptor(DeployableProjectModel model, DeployableArtifactDescriptor descriptor,
                                         DeployableArtifactDescriptor baseDescriptor) {
    // some properties are copied from the base descriptor
    descriptor.setArtifactLocation(baseDescriptor.getArtifactLocation());
    descriptor.setBundleDescriptor(baseDescriptor.getBundleDescriptor());
    descriptor.setLogConfigFile(baseDescriptor.getLogConfigFile());
    descriptor.setMinMuleVersion(baseDescriptor.getMinMuleVersion());
    descriptor.setPlugins(baseDescriptor.getPlugins());
    descriptor.setRedeploymentEnabled(baseDescriptor.isRedeploymentEnabled());
    descriptor.setRequiredProduct(baseDescriptor.getRequiredProduct());
    descriptor.setRootFolder(baseDescriptor.getRootFolder());
    descriptor.setSupportedJavaVersions(baseDescriptor.getSupportedJavaVersions());

    // take from model the values that will be used
    descriptor.setClassLoaderConfiguration(new ClassLoaderConfiguration.ClassLoaderConfigurationBuilder(baseDescriptor
        .getClassLoaderConfiguration())
            .exportingPackages(new HashSet<>(model.getPackages()))
            .exportingResources(new HashSet<>(model.getResources()))
            .build());
    // The class loader configuration above starts from the base one but replaces exported packages
    // and resources with the model's; config resources likewise come from the model's deployable
    // model rather than the base descriptor.
    descriptor.setConfigResources(model.getDeployableModel().getConfigs());
  }
}
