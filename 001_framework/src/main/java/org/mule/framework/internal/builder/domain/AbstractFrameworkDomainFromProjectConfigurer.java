/*
 * Builds the domain descriptor from a DeployableProjectModel supplied by subclasses rather than
 * from raw Java classes. createDomainDescriptor validates the model, turns its resource folders
 * into class loader URLs, adds the class path entry when the model has packages, and then uses the
 * default descriptor factory. getFrameworkDomain passes the same model and an optional AST parser
 * on to the domain. createDeployableProjectModel is called once per configure from each of these
 * two methods, and the subclasses cache the model so both calls share one instance.
 */
package org.mule.framework.internal.builder.domain;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorFactory.defaultArtifactDescriptorFactory;

import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

public abstract class AbstractFrameworkDomainFromProjectConfigurer extends AbstractFrameworkDomainConfigurer {

  /**
   * Rejected by default; subclasses that accept compiled classes override this.
   */
  @Override
  public FrameworkDomainConfigurer withJavaClasses(Path classPathEntry) {
    throw new UnsupportedOperationException("Not supported when building from a domain project");
  }

  @Override
  protected DomainDescriptor createDomainDescriptor(Map<String, String> deploymentProperties, Path classPathEntry,
                                                    Set<URL> folderUrls, MavenConfiguration mavenConfiguration) {
    final DeployableProjectModel model = createDeployableProjectModel(mavenConfiguration);
    // Validation runs before any URL is collected, so an invalid model fails before the folder set
    // is touched.
    model.validate();
    try {
      for (Path resource : model.getResourcesPath()) {
        folderUrls.add(resource.toUri().toURL());
      }
      // The entry is added only when the model declares at least one package and an entry was
      // given; a model with no packages ignores the entry, and a null entry is skipped.
      if (!model.getPackages().isEmpty() && classPathEntry != null) {
        folderUrls.add(classPathEntry.toUri().toURL());
      }
    } catch (MalformedURLException e) {
      // MalformedURLException is checked, so it is wrapped in the unchecked MuleRuntimeException
      // to fit the method signature.
      throw new MuleRuntimeException(e);
    }

    return defaultArtifactDescriptorFactory().createDomainDescriptor(model, deploymentProperties);
  }

  @Override
  protected DefaultFrameworkDomain getFrameworkDomain(MuleDeployableArtifactClassLoader domainClassLoader,
                                                      InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                      boolean dslValidations,
                                                      UnaryOperator<String> propertiesResolver,
                                                      MavenConfiguration mavenConfiguration) {
    // The model is requested again here; subclass caching makes it the same instance that was used
    // to build the descriptor.
    return new DefaultFrameworkDomain(domainClassLoader, of(createDeployableProjectModel(mavenConfiguration)),
                                      configsCreationConfigurer, getWorkingDirectory(), dslValidations,
                                      propertiesResolver, getAstXmlParser(),
                                      getDomainConfigResources(), getDomainXmlConfigDocuments(), mavenConfiguration);
  }

  /**
   * Hook that is empty unless a subclass supplies an existing parser for the domain.
   */
  protected Optional<AstXmlParser> getAstXmlParser() {
    return empty();
  }

  protected abstract DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration);

}
