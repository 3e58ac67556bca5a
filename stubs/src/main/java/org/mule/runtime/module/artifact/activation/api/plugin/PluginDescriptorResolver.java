// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactPluginDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfiguration.ClassLoaderConfigurationBuilder;

public interface PluginDescriptorResolver {

  static PluginDescriptorResolver pluginDescriptorResolver() {
    return (plugin, pluginDependencies) -> {
      ArtifactPluginDescriptor descriptor = new ArtifactPluginDescriptor(plugin.getDescriptor().getArtifactId());
      descriptor.setBundleDescriptor(plugin.getDescriptor());
      File bundle = new File(plugin.getBundleUri());
      if (bundle.isDirectory()) {
        descriptor.setRootFolder(bundle);
      }
      ClassLoaderConfigurationBuilder builder = new ClassLoaderConfigurationBuilder().dependingOn(new HashSet<>(pluginDependencies));
      try {
        builder.containing(plugin.getBundleUri().toURL());
        for (BundleDependency dependency : pluginDependencies) {
          if (dependency.getBundleUri() != null) {
            builder.containing(dependency.getBundleUri().toURL());
          }
        }
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(e);
      }
      descriptor.setClassLoaderConfiguration(builder.build());
      return descriptor;
    };
  }

  ArtifactPluginDescriptor resolve(BundleDependency plugin, List<BundleDependency> pluginDependencies);
}
