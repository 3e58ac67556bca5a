// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.tools.api.classloader.model;

import java.net.URI;

public class Artifact {

  private final ArtifactCoordinates artifactCoordinates;
  private final URI uri;

  public Artifact(ArtifactCoordinates artifactCoordinates, URI uri) {
    this.artifactCoordinates = artifactCoordinates;
    this.uri = uri;
  }

  public ArtifactCoordinates getArtifactCoordinates() {
    return artifactCoordinates;
  }

  public URI getUri() {
    return uri;
  }
}
