// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public class RegionClassLoader extends MuleDeployableArtifactClassLoader {

  private final List<MuleArtifactClassLoader> members = new ArrayList<>();

  public RegionClassLoader(ArtifactDescriptor artifactDescriptor, ClassLoader parent,
                           List<ArtifactClassLoader> artifactPluginClassLoaders) {
    super(artifactDescriptor, new URL[0], parent, artifactPluginClassLoaders);
  }

  public void addMember(MuleArtifactClassLoader member) {
    members.add(member);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    for (MuleArtifactClassLoader member : members) {
      Class<?> memberClass = member.findLocalClass(name);
      if (memberClass != null) {
        return memberClass;
      }
    }
    throw new ClassNotFoundException(name);
  }

  @Override
  public URL findResource(String name) {
    for (MuleArtifactClassLoader member : members) {
      URL resource = member.findResource(name);
      if (resource != null) {
        return resource;
      }
    }
    return null;
  }

  @Override
  public Enumeration<URL> findResources(String name) throws IOException {
    List<URL> resources = new ArrayList<>();
    for (MuleArtifactClassLoader member : members) {
      resources.addAll(Collections.list(member.findResources(name)));
    }
    return Collections.enumeration(resources);
  }

  /**
   * Disposes the plugin class loaders and the region itself but not the members added through
   * addMember, unlike the runtime's region, which disposes its registered class loaders.
   */
  @Override
  public void dispose() {
    getArtifactPluginClassLoaders().forEach(ArtifactClassLoader::dispose);
    super.dispose();
  }
}
