package com.mulesoft.mule.framework.api.dependency;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.maven.client.api.MavenClient;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

/**
 * Resolves the artifacts (plugins, services and their dependencies) a
 * {@link com.mulesoft.mule.framework.api.MuleFramework} is made of.
 */
public interface DependencyResolver {

  /**
   * @param mavenConfiguration where to resolve from, or {@code null} for the default local repository
   * @return a {@link DependencyResolver} that resolves from a Maven repository
   */
  static DependencyResolver defaultDependencyResolver(MavenConfiguration mavenConfiguration) {
    MavenClient mavenClient = MavenClient.create(mavenConfiguration);
    return new DependencyResolver() {

      @Override
      public BundleDependency resolveFor(BundleDescriptor descriptor) throws DependencyResolutionException {
        try {
          return mavenClient.resolveWithDependencies(descriptor);
        } catch (RuntimeException e) {
          throw new DependencyResolutionException(createStaticMessage(e.getMessage()), e);
        }
      }

      @Override
      public BundleDependency resolveArtifact(BundleDescriptor descriptor) throws DependencyResolutionException {
        try {
          return mavenClient.resolveArtifact(descriptor);
        } catch (RuntimeException e) {
          throw new DependencyResolutionException(createStaticMessage(e.getMessage()), e);
        }
      }

      @Override
      public void dispose() {}
    };
  }

  /**
   * @return the given artifact with its transitive dependencies
   */
  BundleDependency resolveFor(BundleDescriptor descriptor) throws DependencyResolutionException;

  /**
   * @return the given artifact, without its dependencies
   */
  BundleDependency resolveArtifact(BundleDescriptor descriptor) throws DependencyResolutionException;

  /**
   * Releases the resources of this resolver.
   */
  void dispose();
}
