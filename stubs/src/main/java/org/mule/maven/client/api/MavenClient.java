// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.client.api;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

public interface MavenClient {

  String REPOSITORY_PROPERTY = "mule.framework.repository";

  static MavenClient create(MavenConfiguration mavenConfiguration) {
    return new LocalRepositoryMavenClient(mavenConfiguration);
  }

  BundleDependency resolveArtifact(BundleDescriptor descriptor);

  BundleDependency resolveWithDependencies(BundleDescriptor descriptor);
}
