/*
 * Configures a domain from a packaged domain file. The project model is built from the packaged
 * file, without any Maven configuration, and cached so the descriptor and the domain share it. The
 * produced domain is a PackagedFrameworkDomain that also receives the package wrapper and the
 * forceConfigsParse flag, and, unlike the parent's version, it is given neither an AST parser nor
 * the Maven configuration.
 */
package org.mule.framework.internal.builder.domain;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModelBuilder.forMuleProject;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;

public class FrameworkDomainFromPackagedProjectConfigurer extends AbstractFrameworkDomainFromProjectConfigurer {

  private final PackagedDomainWrapper packagedDomainWrapper;
  /**
   * Passed unchanged to every PackagedFrameworkDomain this configurer builds.
   */
  private final boolean forceConfigsParse;
  /**
   * Built lazily on the first createDeployableProjectModel call and reused afterwards.
   */
  private DeployableProjectModel deployableProjectModel;

  public FrameworkDomainFromPackagedProjectConfigurer(Path packagedDomainPath, boolean forceConfigsParse) {
    this.packagedDomainWrapper = new PackagedDomainWrapper(packagedDomainPath.toFile());
    this.forceConfigsParse = forceConfigsParse;
  }

  @Override
  protected DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration) {
    if (deployableProjectModel == null) {
      deployableProjectModel = forMuleProject(this.packagedDomainWrapper.getFile(), empty()).build();
    }
    return deployableProjectModel;
  }

  @Override
  protected DefaultFrameworkDomain getFrameworkDomain(MuleDeployableArtifactClassLoader domainClassLoader,
                                                      InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                      boolean dslValidations,
                                                      UnaryOperator<String> propertiesResolver,
                                                      MavenConfiguration mavenConfiguration) {
    return new PackagedFrameworkDomain(domainClassLoader, of(createDeployableProjectModel(mavenConfiguration)),
                                       configsCreationConfigurer,
                                       getWorkingDirectory(), dslValidations, propertiesResolver,
                                       getDomainConfigResources(), getDomainXmlConfigDocuments(),
                                       packagedDomainWrapper, forceConfigsParse);
  }

}
