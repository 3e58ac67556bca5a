/*
 * Configures a domain from an unpackaged Maven project folder, optionally with one location of
 * compiled Java classes. withJavaClasses re-enables the method the parent rejects and adds null
 * and set-once checks; getClassPathEntry then feeds that path into descriptor creation. The
 * project model is built on first use with the given Maven configuration and cached.
 */
package org.mule.framework.internal.builder.domain;

import static org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModelBuilder.forMavenProject;

import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;

import java.nio.file.Path;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;

public class FrameworkDomainFromProjectSourcesConfigurer extends AbstractFrameworkDomainFromProjectConfigurer {

  private final Path domainPath;
  private Path classPathEntry;
  private DeployableProjectModel deployableProjectModel;

  public FrameworkDomainFromProjectSourcesConfigurer(Path domainPath) {
    this.domainPath = domainPath;
  }

  /**
   * When never called, getClassPathEntry returns null and the parent adds no class path URL.
   */
  @Override
  public FrameworkDomainConfigurer withJavaClasses(Path classPathEntry) {
    if (classPathEntry == null) {
      throw new IllegalArgumentException("'classPathEntry' cannot be null");
    }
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

  @Override
  protected DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration) {
    if (deployableProjectModel == null) {
      deployableProjectModel = forMavenProject(domainPath.toFile(), mavenConfiguration, true, false).build();
    }
    return deployableProjectModel;
  }
}
