// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.classloader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.mule.runtime.module.artifact.activation.api.plugin.PluginClassLoaderResolver;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.RegionClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactPluginDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

class DefaultArtifactClassLoaderResolver implements ArtifactClassLoaderResolver {

  private final ArtifactClassLoader containerClassLoader;

  DefaultArtifactClassLoaderResolver(ArtifactClassLoader containerClassLoader) {
    this.containerClassLoader = containerClassLoader;
  }

  @Override
  public MuleDeployableArtifactClassLoader createApplicationClassLoader(ApplicationDescriptor descriptor,
                                                                        PluginClassLoaderResolver pluginClassLoaderResolver,
                                                                        List<URL> additionalUrls) {
    return createClassLoader(descriptor, pluginClassLoaderResolver, additionalUrls);
  }

  @Override
  public MuleDeployableArtifactClassLoader createDomainClassLoader(DomainDescriptor descriptor,
                                                                   PluginClassLoaderResolver pluginClassLoaderResolver,
                                                                   List<URL> additionalUrls) {
    return createClassLoader(descriptor, pluginClassLoaderResolver, additionalUrls);
  }

  private MuleDeployableArtifactClassLoader createClassLoader(DeployableArtifactDescriptor descriptor,
                                                              PluginClassLoaderResolver pluginClassLoaderResolver,
                                                              List<URL> additionalUrls) {
    List<ArtifactClassLoader> pluginClassLoaders = new ArrayList<>();
    RegionClassLoader regionClassLoader =
        new RegionClassLoader(descriptor, containerClassLoader.getClassLoader(), pluginClassLoaders);
    for (ArtifactPluginDescriptor plugin : descriptor.getPlugins()) {
      pluginClassLoaders.add(pluginClassLoaderResolver.resolve(regionClassLoader, plugin)
          .map(Supplier::get)
          .orElseGet(() -> new MuleArtifactClassLoader(plugin, plugin.getClassLoaderConfiguration().getUrls(),
                                                       containerClassLoader.getClassLoader())));
    }
    List<URL> urls = new ArrayList<>(additionalUrls);
    urls.addAll(Arrays.asList(descriptor.getClassLoaderConfiguration().getUrls()));
    MuleDeployableArtifactClassLoader artifactClassLoader =
        new MuleDeployableArtifactClassLoader(descriptor, urls.toArray(new URL[0]), regionClassLoader, pluginClassLoaders);
    regionClassLoader.addMember(artifactClassLoader);
    pluginClassLoaders.stream()
        .filter(MuleArtifactClassLoader.class::isInstance)
        .forEach(pluginClassLoader -> regionClassLoader.addMember((MuleArtifactClassLoader) pluginClassLoader));
    return artifactClassLoader;
  }
}
