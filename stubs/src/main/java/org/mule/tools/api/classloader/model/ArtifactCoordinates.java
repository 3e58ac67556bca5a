// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.tools.api.classloader.model;

public class ArtifactCoordinates {

  private final String groupId;
  private final String artifactId;
  private final String version;
  private final String type;
  private final String classifier;

  public ArtifactCoordinates(String groupId, String artifactId, String version, String type, String classifier) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.type = type;
    this.classifier = classifier;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public String getType() {
    return type;
  }

  public String getClassifier() {
    return classifier;
  }
}
