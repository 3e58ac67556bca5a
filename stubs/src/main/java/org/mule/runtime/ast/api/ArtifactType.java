// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api;

public enum ArtifactType {

  APPLICATION(org.mule.runtime.api.artifact.ArtifactType.APP), DOMAIN(org.mule.runtime.api.artifact.ArtifactType.DOMAIN);

  private final org.mule.runtime.api.artifact.ArtifactType actualType;

  ArtifactType(org.mule.runtime.api.artifact.ArtifactType actualType) {
    this.actualType = actualType;
  }

  public org.mule.runtime.api.artifact.ArtifactType getActualType() {
    return actualType;
  }
}
