/*
 * Builds a framework application over an already deployed base artifact, reusing that artifact's
 * XML parser, plugin class loaders and application descriptor instead of resolving a project.
 * Before delegating to the inherited configure, configure first copies config resources, XML
 * documents and the class path entry from the refresh configurer. The project model is derived
 * from the base artifact and cached, so descriptor creation and any other request share one
 * instance.
 */
package org.mule.framework.internal.builder.application;

import static java.util.Optional.of;

import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.mule.framework.internal.builder.artifact.DefaultFrameworkRefreshConfigurer;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.builder.artifact.RefreshConfigurerUtils;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginClassLoaderResolver;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;

public class FrameworkApplicationRefreshConfigurer extends AbstractFrameworkApplicationFromProjectConfigurer {

  private final FrameworkDeployableArtifact baseFrameworkDeployableArtifact;
  private final DefaultFrameworkRefreshConfigurer frameworkRefreshConfigurer;

  private Path classPathEntry;
  private DeployableProjectModel deployableProjectModel;

  public FrameworkApplicationRefreshConfigurer(FrameworkDeployableArtifact baseFrameworkDeployableArtifact,
                                               DefaultFrameworkRefreshConfigurer frameworkRefreshConfigurer) {
    this.baseFrameworkDeployableArtifact = baseFrameworkDeployableArtifact;
    this.frameworkRefreshConfigurer = frameworkRefreshConfigurer;
  }

  /**
   * Unlike the from-sources configurer, this accepts null. Only a call made after a non-null entry
   * is already set fails, so a null entry can later be replaced.
   */
  @Override
  public FrameworkApplicationConfigurer withJavaClasses(Path classPathEntry) {
    if (this.classPathEntry != null) {
      throw new IllegalStateException("'classPathEntry' is already set");
    }

    this.classPathEntry = classPathEntry;
    return this;
  }

  @Override
  protected Path getClassPathEntry() {
    return this.classPathEntry;
  }

  /**
   * Supplies the base artifact's Mule XML parser rather than leaving the choice empty.
   */
  @Override
  protected Optional<AstXmlParser> getAstXmlParser() {
    return of(baseFrameworkDeployableArtifact.getMuleXmlParser());
  }

  /**
   * The resolver ignores ownerClassLoader and searches the base artifact's existing plugin class
   * loaders for one whose descriptor equals the requested one. It wraps a match in a supplier
   * returning that same loader, and yields an empty Optional when nothing matches.
   */
  @Override
  protected PluginClassLoaderResolver getPluginClassLoaderResolver() {
    return (ownerClassLoader, artifactPluginDescriptor) -> baseFrameworkDeployableArtifact.getExecutionClassLoader()
        .getArtifactPluginClassLoaders()
        .stream()
        .filter(apcl -> artifactPluginDescriptor.equals(apcl.getArtifactDescriptor()))
        .findAny()
        .map(apcl -> () -> apcl);
  }

  /**
   * configure calls withJavaClasses itself. If a non-null entry was set beforehand, or configure
   * runs a second time after setting one, it throws IllegalStateException.
   */
  @Override
  public FrameworkApplication configure(ArtifactClassLoaderResolver classLoaderResolver,
                                        Supplier<DependencyResolver> dependencyResolver, Map<String, String> deploymentProperties,
                                        MavenConfiguration mavenConfiguration) {
    withMuleSources(frameworkRefreshConfigurer.getConfigResources());
    withConfigDocuments(frameworkRefreshConfigurer.getXmlConfigDocuments());
    withJavaClasses(frameworkRefreshConfigurer.getClassPathEntry());

    return super.configure(classLoaderResolver, dependencyResolver, deploymentProperties, mavenConfiguration);
  }

  /**
   * The model comes from the base artifact, so any non-null MavenConfiguration is rejected and
   * callers must pass null.
   */
  @Override
  protected DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration) {
    if (mavenConfiguration != null) {
      throw new IllegalStateException("'mavenConfiguration' not supported for refreshed instances");
    }

    // The model is cached after the first successful build, and later calls return the same
    // instance.
    if (this.deployableProjectModel == null) {
      this.deployableProjectModel = RefreshConfigurerUtils.doCreateDeployableProjectModel(baseFrameworkDeployableArtifact);
    }
    return this.deployableProjectModel;
  }

  @Override
  protected ApplicationDescriptor createApplicationDescriptor(Supplier<DependencyResolver> dependencyResolver,
                                                              Map<String, String> deploymentProperties,
                                                              Path classPathEntry,
                                                              Set<URL> folderUrls,
                                                              MavenConfiguration mavenConfiguration) {
    // Goes through the cached model, so a non-null mavenConfiguration makes this throw as well.
    final DeployableProjectModel model = createDeployableProjectModel(mavenConfiguration);

    // Adds to the caller's set, so folderUrls must be modifiable.
    folderUrls.addAll(RefreshConfigurerUtils.populateFolderUrls(model, classPathEntry));

    // The cast requires the base execution class loader to carry an ApplicationDescriptor; any
    // other descriptor type throws ClassCastException.
    final ApplicationDescriptor baseApplicationDescriptor =
        (ApplicationDescriptor) baseFrameworkDeployableArtifact.getExecutionClassLoader().getArtifactDescriptor();

    // Name and deployment properties come from the base descriptor, not from the
    // deploymentProperties argument. App properties, domain name and encoding are copied the same
    // way.
    final ApplicationDescriptor applicationDescriptor =
        new ApplicationDescriptor(baseApplicationDescriptor.getName(), baseApplicationDescriptor.getDeploymentProperties());
    applicationDescriptor.setAppProperties(baseApplicationDescriptor.getAppProperties());
    applicationDescriptor.setDomainName(baseApplicationDescriptor.getDomainName());
    applicationDescriptor.setEncoding(baseApplicationDescriptor.getEncoding());

    // The utility fills the remaining descriptor settings from the model and the base descriptor.
    RefreshConfigurerUtils.configureDescriptor(model, applicationDescriptor, baseApplicationDescriptor);

    return applicationDescriptor;
  }
}
