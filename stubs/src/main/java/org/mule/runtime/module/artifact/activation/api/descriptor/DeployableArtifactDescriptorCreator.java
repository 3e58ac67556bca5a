// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.descriptor;

import java.util.Optional;
import java.util.Properties;

import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

public interface DeployableArtifactDescriptorCreator<T extends DeployableArtifactDescriptor> {

  static DeployableArtifactDescriptorCreator<ApplicationDescriptor> applicationDescriptorCreator() {
    return ApplicationDescriptor::new;
  }

  static DeployableArtifactDescriptorCreator<DomainDescriptor> domainDescriptorCreator() {
    return DomainDescriptor::new;
  }

  T create(String name, Optional<Properties> deploymentProperties);

  default T create(String name) {
    return create(name, Optional.empty());
  }
}
