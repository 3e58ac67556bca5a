// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.client.api;

import static org.mule.maven.pom.parser.api.model.BundleScope.COMPILE;
import static org.mule.maven.pom.parser.api.model.BundleScope.RUNTIME;

import java.io.File;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.MavenPomParser;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.maven.pom.parser.api.model.BundleScope;

class LocalRepositoryMavenClient implements MavenClient {

  private final File repository;

  LocalRepositoryMavenClient(MavenConfiguration mavenConfiguration) {
    if (mavenConfiguration != null && mavenConfiguration.getLocalMavenRepositoryLocation() != null) {
      repository = mavenConfiguration.getLocalMavenRepositoryLocation();
    } else if (System.getProperty(REPOSITORY_PROPERTY) != null) {
      repository = new File(System.getProperty(REPOSITORY_PROPERTY));
    } else {
      repository = new File(System.getProperty("user.home"), ".m2/repository");
    }
  }

  @Override
  public BundleDependency resolveArtifact(BundleDescriptor descriptor) {
    return new BundleDependency.Builder().setDescriptor(descriptor).setScope(COMPILE).setBundleUri(locate(descriptor).toURI())
        .build();
  }

  @Override
  public BundleDependency resolveWithDependencies(BundleDescriptor descriptor) {
    return resolve(descriptor, COMPILE);
  }

  /**
   * Follows the compile and runtime dependencies of each local pom recursively, with no version
   * mediation, exclusions, dependency management or parent pom. Maven resolution applies all of
   * these, and here a dependency reached twice is resolved twice.
   */
  private BundleDependency resolve(BundleDescriptor descriptor, BundleScope scope) {
    BundleDependency.Builder builder =
        new BundleDependency.Builder().setDescriptor(descriptor).setScope(scope).setBundleUri(locate(descriptor).toURI());
    File pom = new File(folder(descriptor), descriptor.getArtifactId() + "-" + descriptor.getVersion() + ".pom");
    if (pom.isFile()) {
      for (BundleDependency dependency : new MavenPomParser(pom).getDependencies()) {
        if (dependency.getScope() == COMPILE || dependency.getScope() == RUNTIME) {
          builder.addTransitiveDependency(resolve(dependency.getDescriptor(), dependency.getScope()));
        }
      }
    }
    return builder.build();
  }

  private File locate(BundleDescriptor descriptor) {
    String name = descriptor.getArtifactId() + "-" + descriptor.getVersion()
        + descriptor.getClassifier().map(classifier -> "-" + classifier).orElse("");
    File artifact = new File(folder(descriptor), name + "." + descriptor.getType());
    if (artifact.exists()) {
      return artifact;
    }
    File explodedArtifact = new File(folder(descriptor), name);
    if (explodedArtifact.isDirectory()) {
      return explodedArtifact;
    }
    throw new IllegalArgumentException("Artifact " + descriptor + " not found in repository " + repository);
  }

  private File folder(BundleDescriptor descriptor) {
    return new File(repository, descriptor.getGroupId().replace('.', '/') + "/" + descriptor.getArtifactId() + "/"
        + descriptor.getVersion());
  }
}
