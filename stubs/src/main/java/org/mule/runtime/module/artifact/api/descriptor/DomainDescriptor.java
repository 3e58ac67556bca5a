// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.util.Optional;
import java.util.Properties;

public class DomainDescriptor extends DeployableArtifactDescriptor {

  public DomainDescriptor(String name, Optional<Properties> deploymentProperties) {
    super(name, deploymentProperties);
  }
}
