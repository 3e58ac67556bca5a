// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.descriptor;

import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

public interface DomainDescriptorResolver {

  static DomainDescriptorResolver noDomainDescriptorResolver() {
    return DefaultDeployableArtifactDescriptorFactory.NO_DOMAIN_DESCRIPTOR_RESOLVER;
  }

  DomainDescriptor resolve(String name, BundleDescriptor bundleDescriptor) throws DomainDescriptorResolutionException;
}
