// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.artifact;

public interface ArtifactCoordinates {

  String getGroupId();

  String getArtifactId();

  String getVersion();
}
