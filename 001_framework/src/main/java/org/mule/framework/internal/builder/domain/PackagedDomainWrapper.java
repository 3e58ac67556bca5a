/*
 * Wraps a packaged domain file by handing it to the shared deployable-artifact wrapper with the
 * kind "domain".
 */
package org.mule.framework.internal.builder.domain;

import java.io.File;

import org.mule.framework.internal.builder.artifact.PackagedDeployableArtifactWrapper;

/**
 * Wrapper for a packaged domain.
 */
public class PackagedDomainWrapper extends PackagedDeployableArtifactWrapper {

  public PackagedDomainWrapper(File packagedDomainFile) {
    super(packagedDomainFile, "domain");
  }
}
