// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.descriptor;

import static java.util.Collections.emptyList;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorCreator.applicationDescriptorCreator;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorCreator.domainDescriptorCreator;
import static org.mule.runtime.module.artifact.activation.api.plugin.PluginDescriptorResolver.pluginDescriptorResolver;
import static org.mule.runtime.module.artifact.activation.api.plugin.PluginModelResolver.pluginModelResolver;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.mule.runtime.api.deployment.meta.MuleDeployableModel;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginDescriptorResolver;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginModelResolver;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactPluginDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfiguration.ClassLoaderConfigurationBuilder;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

class DefaultDeployableArtifactDescriptorFactory implements DeployableArtifactDescriptorFactory {

  static final DomainDescriptorResolver NO_DOMAIN_DESCRIPTOR_RESOLVER = (name, bundleDescriptor) -> null;

  @Override
  public ApplicationDescriptor createApplicationDescriptor(DeployableProjectModel model, Map<String, String> deploymentProperties,
                                                           DomainDescriptorResolver domainDescriptorResolver) {
    return createApplicationDescriptor(model, deploymentProperties, pluginModelResolver(), pluginDescriptorResolver(),
                                       domainDescriptorResolver, applicationDescriptorCreator());
  }

  @Override
  public ApplicationDescriptor createApplicationDescriptor(DeployableProjectModel model, Map<String, String> deploymentProperties,
                                                           PluginModelResolver pluginModelResolver,
                                                           PluginDescriptorResolver pluginDescriptorResolver,
                                                           DomainDescriptorResolver domainDescriptorResolver,
                                                           DeployableArtifactDescriptorCreator<ApplicationDescriptor> descriptorCreator) {
    ApplicationDescriptor descriptor =
        createDescriptor(model, deploymentProperties, pluginModelResolver, pluginDescriptorResolver, descriptorCreator);
    Optional<BundleDescriptor> domain = model.getDependencies().stream()
        .map(BundleDependency::getDescriptor)
        .filter(dependency -> dependency.getClassifier().filter("mule-domain"::equals).isPresent())
        .findFirst();
    if (domain.isPresent()) {
      descriptor.setDomainDescriptor(domain.get());
      try {
        DomainDescriptor domainDescriptor = domainDescriptorResolver.resolve(null, domain.get());
        descriptor.setDomainName(domainDescriptor != null ? domainDescriptor.getName() : domain.get().getArtifactId());
      } catch (DomainDescriptorResolutionException e) {
        throw new IllegalStateException(e);
      }
    }
    return descriptor;
  }

  @Override
  public DomainDescriptor createDomainDescriptor(DeployableProjectModel model, Map<String, String> deploymentProperties) {
    return createDescriptor(model, deploymentProperties, pluginModelResolver(), pluginDescriptorResolver(),
                            domainDescriptorCreator());
  }

  private <T extends DeployableArtifactDescriptor> T createDescriptor(DeployableProjectModel model,
                                                                      Map<String, String> deploymentProperties,
                                                                      PluginModelResolver pluginModelResolver,
                                                                      PluginDescriptorResolver pluginDescriptorResolver,
                                                                      DeployableArtifactDescriptorCreator<T> descriptorCreator) {
    Properties properties = new Properties();
    if (deploymentProperties != null) {
      properties.putAll(deploymentProperties);
    }
    T descriptor = descriptorCreator.create(model.getBundleDescriptor().getArtifactId(), Optional.of(properties));
    MuleDeployableModel deployableModel = model.getDeployableModel();
    descriptor.setBundleDescriptor(model.getBundleDescriptor());
    descriptor.setRootFolder(model.getProjectFolder());
    descriptor.setArtifactLocation(model.getProjectFolder());
    descriptor.setConfigResources(deployableModel.getConfigs());
    descriptor.setRequiredProduct(deployableModel.getRequiredProduct());
    if (deployableModel.getMinMuleVersion() != null) {
      descriptor.setMinMuleVersion(new MuleVersion(deployableModel.getMinMuleVersion()));
    }

    Map<BundleDescriptor, BundleDependency> plugins = new LinkedHashMap<>();
    collectPlugins(model.getDependencies(), plugins);
    Set<ArtifactPluginDescriptor> pluginDescriptors = new HashSet<>();
    for (BundleDependency plugin : plugins.values()) {
      List<BundleDependency> additionalDependencies =
          model.getAdditionalPluginDependencies().getOrDefault(plugin.getDescriptor(), emptyList());
      pluginDescriptors.add(pluginDescriptorResolver.resolve(plugin, pluginModelResolver.resolve(plugin, additionalDependencies)));
    }
    descriptor.setPlugins(pluginDescriptors);

    ClassLoaderConfigurationBuilder classLoaderConfiguration = new ClassLoaderConfigurationBuilder()
        .dependingOn(new HashSet<>(model.getDependencies()))
        .exportingPackages(new HashSet<>(model.getPackages()))
        .exportingResources(new HashSet<>(model.getResources()));
    model.getDependencies().stream()
        .filter(dependency -> !dependency.getDescriptor().getClassifier().filter(classifier -> classifier.startsWith("mule-"))
            .isPresent())
        .forEach(library -> addLibrary(library, classLoaderConfiguration));
    descriptor.setClassLoaderConfiguration(classLoaderConfiguration.build());
    return descriptor;
  }

  private void collectPlugins(List<BundleDependency> dependencies, Map<BundleDescriptor, BundleDependency> plugins) {
    if (dependencies == null) {
      return;
    }
    for (BundleDependency dependency : dependencies) {
      if (dependency.getDescriptor().getClassifier().filter("mule-plugin"::equals).isPresent()) {
        plugins.putIfAbsent(dependency.getDescriptor(), dependency);
      }
      collectPlugins(dependency.getTransitiveDependenciesList(), plugins);
    }
  }

  private void addLibrary(BundleDependency library, ClassLoaderConfigurationBuilder classLoaderConfiguration) {
    try {
      if (library.getBundleUri() != null) {
        classLoaderConfiguration.containing(library.getBundleUri().toURL());
      }
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
    if (library.getTransitiveDependenciesList() != null) {
      library.getTransitiveDependenciesList().forEach(dependency -> addLibrary(dependency, classLoaderConfiguration));
    }
  }
}
