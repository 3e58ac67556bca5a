/*
 * Rebuilds a domain from an already built framework artifact, reusing its project model,
 * descriptor name and deployment properties, XML parser and plugin class loaders. configure first
 * copies the config resources, XML documents and class path entry from the refresh configurer into
 * the set-once fields and then runs the normal configure. A second configure on the same instance
 * therefore throws once those fields hold non-null values. The Maven configuration must be null
 * because the model is derived from the base artifact instead of being built from a project.
 */
package org.mule.framework.internal.builder.domain;

import static java.util.Optional.of;

import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;

import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.framework.internal.builder.artifact.DefaultFrameworkRefreshConfigurer;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.builder.artifact.RefreshConfigurerUtils;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginClassLoaderResolver;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

public class FrameworkDomainRefreshConfigurer extends AbstractFrameworkDomainFromProjectConfigurer {

  private final FrameworkDeployableArtifact baseFrameworkDeployableArtifact;
  private final DefaultFrameworkRefreshConfigurer frameworkRefreshConfigurer;
  private Path classPathEntry;
  private DeployableProjectModel deployableProjectModel;

  public FrameworkDomainRefreshConfigurer(FrameworkDeployableArtifact baseFrameworkDeployableArtifact,
                                          DefaultFrameworkRefreshConfigurer frameworkRefreshConfigurer) {
    this.baseFrameworkDeployableArtifact = baseFrameworkDeployableArtifact;
    this.frameworkRefreshConfigurer = frameworkRefreshConfigurer;
  }

  /**
   * Has no null check, unlike the sources configurer; storing null leaves the field open for
   * another call.
   */
  @Override
  public FrameworkDomainConfigurer withJavaClasses(Path classPathEntry) {
    if (this.classPathEntry != null) {
      throw new IllegalStateException("'classPathEntry' is already set");
    }
    this.classPathEntry = classPathEntry;
    return this;
  }

  @Override
  protected Path getClassPathEntry() {
    return classPathEntry;
  }

  /**
   * Hands the base artifact's existing parser to the new domain instead of leaving it empty.
   */
  @Override
  protected Optional<AstXmlParser> getAstXmlParser() {
    return of(baseFrameworkDeployableArtifact.getMuleXmlParser());
  }

  /**
   * For each requested plugin, searches the base artifact's execution class loader for a plugin
   * loader whose descriptor equals the requested one and returns a supplier of that loader, so
   * matching plugins reuse the base artifact's loaders; with no match, the result is empty.
   */
  @Override
  protected PluginClassLoaderResolver getPluginClassLoaderResolver() {
    return (ownerClassLoader, artifactPluginDescriptor) -> baseFrameworkDeployableArtifact
        .getExecutionClassLoader()
        .getArtifactPluginClassLoaders()
        .stream()
        .filter(apcl -> artifactPluginDescriptor.equals(apcl.getArtifactDescriptor()))
        .findAny()
        .map(apcl -> () -> apcl);
  }

  @Override
  public FrameworkDomain configure(ArtifactClassLoaderResolver classLoaderResolver,
                                   Map<String, String> deploymentProperties,
                                   MavenConfiguration mavenConfiguration) {
    // Copied at configure time rather than at construction, so the values reflect the refresh
    // configurer's state when configure is called.
    withMuleSources(frameworkRefreshConfigurer.getConfigResources());
    withConfigDocuments(frameworkRefreshConfigurer.getXmlConfigDocuments());
    withJavaClasses(frameworkRefreshConfigurer.getClassPathEntry());
    return super.configure(classLoaderResolver, deploymentProperties, mavenConfiguration);
  }

  @Override
  protected DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration) {
    // Any non-null configuration is rejected, including during createDomainDescriptor, which
    // receives the same value from configure.
    if (mavenConfiguration != null) {
      throw new IllegalStateException("'mavenConfiguration' not supported for refreshed instances");
    }
    if (deployableProjectModel == null) {
      deployableProjectModel = RefreshConfigurerUtils.doCreateDeployableProjectModel(baseFrameworkDeployableArtifact);
    }
    return deployableProjectModel;
  }

  /**
   * Replaces the parent's logic entirely: there is no model validation and no default descriptor
   * factory, and the deploymentProperties argument is not used. The name and deployment properties
   * come from the base artifact's descriptor, and RefreshConfigurerUtils fills in the rest from
   * the model.
   */
  @Override
  protected DomainDescriptor createDomainDescriptor(Map<String, String> deploymentProperties,
                                                    Path classPathEntry,
                                                    Set<URL> folderUrls,
                                                    MavenConfiguration mavenConfiguration) {
    DeployableProjectModel model = createDeployableProjectModel(mavenConfiguration);
    folderUrls.addAll(RefreshConfigurerUtils.populateFolderUrls(model, classPathEntry));
    // The cast expects the base artifact's execution class loader to carry a DomainDescriptor; any
    // other descriptor type fails with ClassCastException.
    DomainDescriptor baseDomainDescriptor = (DomainDescriptor) baseFrameworkDeployableArtifact.getExecutionClassLoader()
        .getArtifactDescriptor();
    DomainDescriptor domainDescriptor =
        new DomainDescriptor(baseDomainDescriptor.getName(), baseDomainDescriptor.getDeploymentProperties());
    RefreshConfigurerUtils.configureDescriptor(model, domainDescriptor, baseDomainDescriptor);
    return domainDescriptor;
  }

}
