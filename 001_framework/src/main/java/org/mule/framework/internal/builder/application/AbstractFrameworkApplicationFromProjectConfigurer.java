/*
 * Configures a framework application whose contents come from a project model instead of
 * separately added resources, classes and plugins, so the three methods for adding those throw
 * UnsupportedOperationException. Subclasses supply the model through createDeployableProjectModel.
 * The descriptor step adds the project's folders to a URL set owned by the caller and then asks
 * the default artifact descriptor factory for an application descriptor. The application step
 * passes the same model, the optional domain artifact and the configured resources into a
 * DefaultFrameworkApplication.
 */
package org.mule.framework.internal.builder.application;

import static java.util.Optional.of;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorFactory.defaultArtifactDescriptorFactory;

import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.builder.PluginBuilder;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;

public abstract class AbstractFrameworkApplicationFromProjectConfigurer extends AbstractFrameworkApplicationConfigurer {

  @Override
  public FrameworkApplicationConfigurer withResources(List<Path> resources) {
    // Each of the three piecemeal overrides fails as soon as it is called, before any state
    // changes.
    throw new UnsupportedOperationException("Not supported when building from an application project");
  }

  @Override
  public FrameworkApplicationConfigurer withJavaClasses(Path classPathEntry) {
    throw new UnsupportedOperationException("Not supported when building from an application project");
  }

  @Override
  public PluginBuilder withPlugin(String groupId, String artifactId, String version) {
    throw new UnsupportedOperationException("Not supported when building from an application project");
  }

  @Override
  protected ApplicationDescriptor createApplicationDescriptor(Supplier<DependencyResolver> dependencyResolver,
                                                              Map<String, String> deploymentProperties,
                                                              Path classPathEntry,
                                                              Set<URL> folderUrls,
                                                              MavenConfiguration mavenConfiguration) {
    // The model is requested again in getFrameworkApplication, so a subclass that does not cache
    // rebuilds it on each call.
    final DeployableProjectModel model = createDeployableProjectModel(mavenConfiguration);
    try {
      // The project's resource folders, and its classes when it has packages, go on the class path
      for (Path resource : model.getResourcesPath()) {
        // URLs are added to the set the caller passed in, which is changed in place; nothing new
        // is returned for them.
        folderUrls.add(resource.toUri().toURL());
      }
      // The class path entry is added only when the project declares at least one package and an
      // entry was given. For example, a project with only resource folders, or a null entry,
      // contributes just the resource URLs.
      if (!model.getPackages().isEmpty() && classPathEntry != null) {
        folderUrls.add(classPathEntry.toUri().toURL());
      }
    } catch (MalformedURLException e) {
      // The checked exception is wrapped as unchecked so the overridden signature stays the same.
      // URLs added before the failure stay in the set.
      throw new MuleRuntimeException(e);
    }

    // folderUrls is not passed here, so only the model, the deployment properties and the domain
    // descriptor resolver shape the descriptor.
    return defaultArtifactDescriptorFactory().createApplicationDescriptor(model, deploymentProperties,
                                                                          getDomainDescriptorResolver());
  }

  @Override
  protected DefaultFrameworkApplication getFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                                                InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                                boolean dslValidations,
                                                                UnaryOperator<String> propertiesResolver,
                                                                MavenConfiguration mavenConfiguration) {
    // When a domain framework is present, its deployable artifact is cast to FrameworkDomain. An
    // artifact of another type makes this throw ClassCastException.
    return new DefaultFrameworkApplication(applicationClassLoader, of(createDeployableProjectModel(mavenConfiguration)),
                                           configsCreationConfigurer, getDomainFramework()
                                               .map(dFwk -> (FrameworkDomain) dFwk.getFrameworkDeployableArtifact()),
                                           getWorkingDirectory(), dslValidations, propertiesResolver, getAstXmlParser(),
                                           getAppConfigResources(),
                                           getAppXmlConfigDocuments(), mavenConfiguration);
  }

  /**
   * Returns empty by default. Subclasses may override it to hand a ready parser to the
   * application.
   */
  protected Optional<AstXmlParser> getAstXmlParser() {
    return Optional.empty();
  }


  /**
   * Called from both methods above, so it runs at least twice unless the implementation keeps the
   * first result.
   */
  protected abstract DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration);
}
