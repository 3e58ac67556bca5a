// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassLoaderConfiguration {

  private final List<URL> urls;
  private final Set<BundleDependency> dependencies;
  private final Set<String> exportedPackages;
  private final Set<String> exportedResources;

  private ClassLoaderConfiguration(List<URL> urls, Set<BundleDependency> dependencies, Set<String> exportedPackages,
                                   Set<String> exportedResources) {
    this.urls = urls;
    this.dependencies = dependencies;
    this.exportedPackages = exportedPackages;
    this.exportedResources = exportedResources;
  }

  public URL[] getUrls() {
    return urls.toArray(new URL[0]);
  }

  public Set<BundleDependency> getDependencies() {
    return dependencies;
  }

  public static class ClassLoaderConfigurationBuilder {

    private final List<URL> urls = new ArrayList<>();
    private final Set<BundleDependency> dependencies = new HashSet<>();
    private final Set<String> exportedPackages = new HashSet<>();
    private final Set<String> exportedResources = new HashSet<>();

    public ClassLoaderConfigurationBuilder() {}

    public ClassLoaderConfigurationBuilder(ClassLoaderConfiguration source) {
      urls.addAll(source.urls);
      dependencies.addAll(source.dependencies);
      exportedPackages.addAll(source.exportedPackages);
      exportedResources.addAll(source.exportedResources);
    }

    public ClassLoaderConfigurationBuilder containing(URL url) {
      urls.add(url);
      return this;
    }

    public ClassLoaderConfigurationBuilder dependingOn(Set<BundleDependency> dependencies) {
      this.dependencies.addAll(dependencies);
      return this;
    }

    public ClassLoaderConfigurationBuilder exportingPackages(Set<String> packages) {
      exportedPackages.addAll(packages);
      return this;
    }

    public ClassLoaderConfigurationBuilder exportingResources(Set<String> resources) {
      exportedResources.addAll(resources);
      return this;
    }

    public ClassLoaderConfiguration build() {
      return new ClassLoaderConfiguration(new ArrayList<>(urls), new HashSet<>(dependencies), new HashSet<>(exportedPackages),
                                          new HashSet<>(exportedResources));
    }
  }
}
