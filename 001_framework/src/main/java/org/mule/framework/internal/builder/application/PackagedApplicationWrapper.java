/*
 * Wraps a packaged application file by handing it to the shared deployable-artifact wrapper with
 * the kind "application".
 */
package org.mule.framework.internal.builder.application;

import java.io.File;

import org.mule.framework.internal.builder.artifact.PackagedDeployableArtifactWrapper;

/**
 * Wrapper for a packaged application.
 */
public class PackagedApplicationWrapper extends PackagedDeployableArtifactWrapper {

  public PackagedApplicationWrapper(File packagedApplicationFile) {
    super(packagedApplicationFile, "application");
  }
}
