// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.plugin;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;

public interface PluginModelResolver {

  static PluginModelResolver pluginModelResolver() {
    return (plugin, additionalDependencies) -> {
      List<BundleDependency> dependencies = new ArrayList<>(additionalDependencies);
      if (plugin.getTransitiveDependenciesList() != null) {
        dependencies.addAll(plugin.getTransitiveDependenciesList());
      }
      return dependencies;
    };
  }

  List<BundleDependency> resolve(BundleDependency plugin, List<BundleDependency> additionalDependencies);
}
