// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.artifact;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfiguration.ClassLoaderConfigurationBuilder;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfigurationLoader;
import org.mule.runtime.module.artifact.api.descriptor.InvalidDescriptorLoaderException;

public final class ServiceClassLoaderFactoryProvider {

  public static ServiceClassLoaderFactory serviceClassLoaderFactory() {
    // The artifact id is ignored in this stub, whereas the Mule runtime's factory passes it to the
    // class loader it creates.
    return (artifactId, descriptor, parent) -> new MuleArtifactClassLoader(descriptor,
                                                                           descriptor.getClassLoaderConfiguration().getUrls(),
                                                                           parent.getClassLoader());
  }

  public static ClassLoaderConfigurationLoader serviceClassLoaderConfigurationLoader() {
    return (serviceFolder, attributes, artifactType) -> {
      if (!serviceFolder.isDirectory()) {
        throw new InvalidDescriptorLoaderException("Service folder " + serviceFolder + " does not exist",
                                                   new IOException(serviceFolder.toString()));
      }
      ClassLoaderConfigurationBuilder builder = new ClassLoaderConfigurationBuilder();
      try {
        builder.containing(serviceFolder.toURI().toURL());
        File[] libraries = new File(serviceFolder, "lib").listFiles((folder, name) -> name.endsWith(".jar"));
        if (libraries != null) {
          for (File library : libraries) {
            builder.containing(library.toURI().toURL());
          }
        }
      } catch (MalformedURLException e) {
        throw new InvalidDescriptorLoaderException("Invalid service folder " + serviceFolder, e);
      }
      return builder.build();
    };
  }
}
