/*
 * Builds a framework application from a packaged application file. The path is wrapped once, and
 * the project model is built from that file on first request, then reused by both the descriptor
 * and application steps. The application step is overridden to create a
 * PackagedFrameworkApplication, which gets the same wrapper and the forceConfigsParse flag. Unlike
 * the parent's version, that step passes no AST parser and no Maven configuration to the
 * application.
 */
package org.mule.framework.internal.builder.application;

import static java.util.Optional.empty;
import static java.util.Optional.of;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModelBuilder;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;

public class FrameworkApplicationFromPackagedProjectConfigurer extends AbstractFrameworkApplicationFromProjectConfigurer {

  /**
   * The same wrapper provides the file for the model and is handed to the application.
   */
  private final PackagedApplicationWrapper packagedApplicationWrapper;
  /**
   * Used only to pass to PackagedFrameworkApplication.
   */
  private final boolean forceConfigsParse;

  /**
   * Null until the first call to createDeployableProjectModel.
   */
  private DeployableProjectModel deployableProjectModel;

  public FrameworkApplicationFromPackagedProjectConfigurer(Path packagedApplicationPath, boolean forceConfigsParse) {
    this.packagedApplicationWrapper = new PackagedApplicationWrapper(packagedApplicationPath.toFile());
    this.forceConfigsParse = forceConfigsParse;
  }

  // The model is built once from the packaged application and then reused
  @Override
  protected DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration) {
    // mavenConfiguration is ignored here. After the first build, later calls return the cached
    // model even if given a different configuration.
    if (deployableProjectModel == null) {
      deployableProjectModel = DeployableProjectModelBuilder
          .forMuleProject(packagedApplicationWrapper.getFile(), empty()).build();
    }
    return deployableProjectModel;
  }

  @Override
  protected DefaultFrameworkApplication getFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                                                InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                                boolean dslValidations,
                                                                UnaryOperator<String> propertiesResolver,
                                                                MavenConfiguration mavenConfiguration) {
    // The same cached model and the domain artifact, cast as in the parent class, are passed along
    // with the wrapper and the parse flag.
    return new PackagedFrameworkApplication(applicationClassLoader, of(createDeployableProjectModel(mavenConfiguration)),
                                            configsCreationConfigurer, getDomainFramework()
                                                .map(dFwk -> (FrameworkDomain) dFwk.getFrameworkDeployableArtifact()),
                                            getWorkingDirectory(),
                                            dslValidations,
                                            propertiesResolver, getAppConfigResources(), getAppXmlConfigDocuments(),
                                            packagedApplicationWrapper, forceConfigsParse);
  }
}
