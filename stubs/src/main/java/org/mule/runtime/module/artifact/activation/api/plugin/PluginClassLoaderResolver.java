// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.plugin;

import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactPluginDescriptor;

public interface PluginClassLoaderResolver {

  Optional<Supplier<ArtifactClassLoader>> resolve(ArtifactClassLoader ownerClassLoader,
                                                  ArtifactPluginDescriptor artifactPluginDescriptor);
}
