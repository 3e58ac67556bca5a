// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.deployable;

import java.io.File;

public class MuleProjectStructure {

  private final File projectFolder;

  public MuleProjectStructure(File projectFolder) {
    this.projectFolder = projectFolder;
  }

  public File getProjectFolder() {
    return projectFolder;
  }
}
