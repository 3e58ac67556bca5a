// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.extension.discovery;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public interface ExtensionModelDiscoverer {

  static ExtensionModelDiscoverer defaultExtensionModelDiscoverer() {
    return new DefaultExtensionModelDiscoverer();
  }

  Set<ExtensionModel> discoverRuntimeExtensionModels();

  Set<ExtensionModel> discoverPluginsExtensionModels(List<ArtifactClassLoader> pluginClassLoaders,
                                                     Set<ExtensionModel> parentArtifactExtensions);
}
