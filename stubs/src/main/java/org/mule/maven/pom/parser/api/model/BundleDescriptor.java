// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.pom.parser.api.model;

import java.util.Objects;
import java.util.Optional;

public class BundleDescriptor {

  private String groupId;
  private String artifactId;
  private String version;
  private String baseVersion;
  private String type = "jar";
  private String classifier;

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public String getBaseVersion() {
    return baseVersion;
  }

  public String getType() {
    return type;
  }

  public Optional<String> getClassifier() {
    return Optional.ofNullable(classifier);
  }

  public boolean isPlugin() {
    return "mule-plugin".equals(classifier);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof BundleDescriptor)) {
      return false;
    }
    BundleDescriptor that = (BundleDescriptor) other;
    return Objects.equals(groupId, that.groupId) && Objects.equals(artifactId, that.artifactId)
        && Objects.equals(version, that.version) && Objects.equals(type, that.type)
        && Objects.equals(classifier, that.classifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, artifactId, version, type, classifier);
  }

  @Override
  public String toString() {
    return groupId + ":" + artifactId + ":" + version + (classifier != null ? ":" + classifier : "") + ":" + type;
  }

  public static class Builder {

    private final BundleDescriptor descriptor = new BundleDescriptor();

    public Builder setGroupId(String groupId) {
      descriptor.groupId = groupId;
      return this;
    }

    public Builder setArtifactId(String artifactId) {
      descriptor.artifactId = artifactId;
      return this;
    }

    public Builder setVersion(String version) {
      descriptor.version = version;
      return this;
    }

    public Builder setBaseVersion(String baseVersion) {
      descriptor.baseVersion = baseVersion;
      return this;
    }

    public Builder setType(String type) {
      descriptor.type = type;
      return this;
    }

    public Builder setClassifier(String classifier) {
      descriptor.classifier = classifier;
      return this;
    }

    public BundleDescriptor build() {
      if (descriptor.groupId == null || descriptor.artifactId == null || descriptor.version == null) {
        throw new IllegalStateException("groupId, artifactId and version are required: " + descriptor);
      }
      if (descriptor.baseVersion == null) {
        descriptor.baseVersion = descriptor.version;
      }
      return descriptor;
    }
  }
}
