// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.classloader;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.function.Function;

import org.mule.runtime.container.api.ModuleRepository;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginClassLoaderResolver;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;

public interface ArtifactClassLoaderResolver {

  static ArtifactClassLoaderResolver classLoaderResolver(ArtifactClassLoader containerClassLoader,
                                                         ModuleRepository moduleRepository,
                                                         Function<String, File> nativeLibsDirectory) {
    // The module repository and native library directory function are ignored here, whereas the
    // Mule runtime's resolver uses them for exported packages and native libraries.
    return new DefaultArtifactClassLoaderResolver(containerClassLoader);
  }

  MuleDeployableArtifactClassLoader createApplicationClassLoader(ApplicationDescriptor descriptor,
                                                                 PluginClassLoaderResolver pluginClassLoaderResolver,
                                                                 List<URL> additionalUrls);

  MuleDeployableArtifactClassLoader createDomainClassLoader(DomainDescriptor descriptor,
                                                            PluginClassLoaderResolver pluginClassLoaderResolver,
                                                            List<URL> additionalUrls);
}
