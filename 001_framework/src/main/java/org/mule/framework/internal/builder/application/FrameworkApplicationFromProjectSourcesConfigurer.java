/*
 * Configures a framework application from a project directory on disk. The inherited configuration
 * logic gets two things from here: the optional Java classes entry, and a deployable project model
 * built by treating the directory as a Maven project.
 */
package org.mule.framework.internal.builder.application;

import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;

import java.nio.file.Path;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModelBuilder;

public class FrameworkApplicationFromProjectSourcesConfigurer extends AbstractFrameworkApplicationFromProjectConfigurer {

  private final Path applicationPath;
  private Path classPathEntry;
  private DeployableProjectModel deployableProjectModel;

  public FrameworkApplicationFromProjectSourcesConfigurer(Path applicationPath) {
    this.applicationPath = applicationPath;
  }

  /**
   * Accepts one non-null entry, and only once. A null throws IllegalArgumentException, and a
   * second call throws IllegalStateException even when the path is the same.
   */
  @Override
  public FrameworkApplicationConfigurer withJavaClasses(Path classPathEntry) {
    if (classPathEntry == null) {
      throw new IllegalArgumentException("'classPathEntry' cannot be null");
    }
    if (this.classPathEntry != null) {
      throw new IllegalStateException("'classPathEntry' is already set");
    }
    this.classPathEntry = classPathEntry;
    return this;
  }

  /**
   * Returns null until withJavaClasses has been called.
   */
  @Override
  protected Path getClassPathEntry() {
    return classPathEntry;
  }

  @Override
  protected DeployableProjectModel createDeployableProjectModel(MavenConfiguration mavenConfiguration) {
    // The model is built lazily and cached, so it is computed at most once per instance. The
    // MavenConfiguration from the first call is used, and any passed later is ignored.
    if (this.deployableProjectModel == null) {
      this.deployableProjectModel =
          DeployableProjectModelBuilder.forMavenProject(applicationPath.toFile(), mavenConfiguration, true, false).build();
    }
    return this.deployableProjectModel;
  }
}
