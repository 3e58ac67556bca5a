// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.client.api.model;

import java.io.File;

public class MavenConfiguration {

  private final File localMavenRepositoryLocation;

  private MavenConfiguration(File localMavenRepositoryLocation) {
    this.localMavenRepositoryLocation = localMavenRepositoryLocation;
  }

  public File getLocalMavenRepositoryLocation() {
    return localMavenRepositoryLocation;
  }

  public static class MavenConfigurationBuilder {

    private File localMavenRepositoryLocation;

    /**
     * The offline flag is ignored here, whereas the real builder keeps it on the configuration.
     */
    public MavenConfigurationBuilder offlineMode(boolean offlineMode) {
      return this;
    }

    public MavenConfigurationBuilder localMavenRepositoryLocation(File localMavenRepositoryLocation) {
      this.localMavenRepositoryLocation = localMavenRepositoryLocation;
      return this;
    }

    public MavenConfiguration build() {
      return new MavenConfiguration(localMavenRepositoryLocation);
    }
  }
}
