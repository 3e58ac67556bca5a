/*
 * Converts dependency trees between the Maven POM parser model and the Mule artifact descriptor
 * model, in both directions. Each public list method creates a new map and passes it to a
 * recursive converter for single dependencies. That converter keys every dependency by group,
 * artifact, version, classifier and type, so a dependency reached several times in the tree,
 * including through transitive dependencies, becomes one shared converted object. Both dependency
 * converters use the descriptor converters, which copy the fields one by one.
 */
package org.mule.framework.internal.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.BundleScope;

public class DependenciesUtils {

  /**
   * A new cache is created for each call, so converted objects are shared only inside this one
   * result list and never across calls.
   */
  public static List<org.mule.runtime.module.artifact.api.descriptor.BundleDependency> mavenToMuleDependencies(List<BundleDependency> mavenBundleDependencies) {
    final Map<String, org.mule.runtime.module.artifact.api.descriptor.BundleDependency> cache = new HashMap<>();
    return mavenBundleDependencies.stream()
        .map(mavenBundleDependency -> mavenToMuleDependency(mavenBundleDependency, cache))
        .collect(Collectors.toList());
  }

  private static org.mule.runtime.module.artifact.api.descriptor.BundleDependency mavenToMuleDependency(BundleDependency mavenBundleDependency, Map<String, org.mule.runtime.module.artifact.api.descriptor.BundleDependency> cache) {
    // For group "g", artifact "a", version "1.0", no classifier and type "jar", the key is
    // "g:a:1.0::jar"; an absent classifier becomes an empty segment between the colons.
    final String cacheKey = mavenBundleDependency.getDescriptor().getGroupId() + ":" + mavenBundleDependency.getDescriptor().getArtifactId() + ":" + mavenBundleDependency.getDescriptor().getVersion()
        + ":" + mavenBundleDependency.getDescriptor().getClassifier().orElse("") + ":" + mavenBundleDependency.getDescriptor().getType();
    // On a hit the instance built earlier is returned, so the scope and URI of the first
    // occurrence with these coordinates are the ones that appear everywhere else in the tree.
    if (cache.containsKey(cacheKey)) {
      return cache.get(cacheKey);
    }
    final org.mule.runtime.module.artifact.api.descriptor.BundleDependency bundleDependency = new org.mule.runtime.module.artifact.api.descriptor.BundleDependency.Builder()
        .setDescriptor(mavenToMuleDescriptor(mavenBundleDependency.getDescriptor()))
        .setScope(BundleScope.valueOf(mavenBundleDependency.getScope().name()))
        .setBundleUri(mavenBundleDependency.getBundleUri())
        .setTransitiveDependencies(mavenBundleDependency.getTransitiveDependencies().stream()
                                       .map(transitiveDependency -> mavenToMuleDependency(transitiveDependency, cache))
                                       .collect(Collectors.toList()))
        .build();
    // The entry is stored only after the dependency is fully built, so the cache holds only
    // complete objects.
    cache.put(cacheKey, bundleDependency);
    return bundleDependency;
  }

  public static BundleDescriptor mavenToMuleDescriptor(org.mule.maven.pom.parser.api.model.BundleDescriptor mavenBundleDescriptor)  {
    return new BundleDescriptor.Builder()
        .setGroupId(mavenBundleDescriptor.getGroupId())
        .setArtifactId(mavenBundleDescriptor.getArtifactId())
        .setVersion(mavenBundleDescriptor.getVersion())
        .setBaseVersion(mavenBundleDescriptor.getBaseVersion())
        .setType(mavenBundleDescriptor.getType())
        .setClassifier(mavenBundleDescriptor.getClassifier().orElse(null))
        .build();
  }

  public static List<BundleDependency> muleToMavenDependencies(List<org.mule.runtime.module.artifact.api.descriptor.BundleDependency> muleBundleDependencies) {
    // Same scheme as the Maven to Mule direction: one map per call, shared by the whole tree
    // converted from this list.
    final Map<String, BundleDependency> cache = new HashMap<>();
    return muleBundleDependencies.stream()
            .map(muleBundleDependency -> muleToMavenDependency(muleBundleDependency, cache))
            .collect(Collectors.toList());
  }

  public static BundleDependency muleToMavenDependency(org.mule.runtime.module.artifact.api.descriptor.BundleDependency muleBundleDependency) {
    // With a new empty map, this single tree shares converted nodes only with itself.
    return muleToMavenDependency(muleBundleDependency, new HashMap<>());
  }

  /**
   * Public so that a caller can pass one map to several calls and reuse converted dependencies
   * between separate trees.
   */
  public static BundleDependency muleToMavenDependency(org.mule.runtime.module.artifact.api.descriptor.BundleDependency muleBundleDependency, Map<String, BundleDependency> cache) {
    final String cacheKey = muleBundleDependency.getDescriptor().getGroupId() + ":" + muleBundleDependency.getDescriptor().getArtifactId() + ":" + muleBundleDependency.getDescriptor().getVersion()
        + ":" + muleBundleDependency.getDescriptor().getClassifier().orElse("") + ":" + muleBundleDependency.getDescriptor().getType();
    if (cache.containsKey(cacheKey)) {
      return cache.get(cacheKey);
    }

    final BundleDependency.Builder bundleDependencyBuilder = new BundleDependency.Builder()
        .setDescriptor(muleToMavenDescriptor(muleBundleDependency.getDescriptor()))
        .setScope(org.mule.maven.pom.parser.api.model.BundleScope.valueOf(muleBundleDependency.getScope().name()))
        .setBundleUri(muleBundleDependency.getBundleUri());
    // A null transitive list gives a Maven dependency with no transitive dependencies added.
    if (muleBundleDependency.getTransitiveDependenciesList() != null) {
      muleBundleDependency.getTransitiveDependenciesList().forEach(bundleDependency -> {
        // Children are added in list order, and each goes through the shared cache before the
        // parent is built.
        bundleDependencyBuilder.addTransitiveDependency(muleToMavenDependency(bundleDependency, cache));
      });
    }
    final BundleDependency bundleDependency = bundleDependencyBuilder.build();
    cache.put(cacheKey, bundleDependency);
    return bundleDependency;
  }

  public static org.mule.maven.pom.parser.api.model.BundleDescriptor muleToMavenDescriptor(BundleDescriptor muleBundleDescriptor) {
    return new org.mule.maven.pom.parser.api.model.BundleDescriptor.Builder()
        .setGroupId(muleBundleDescriptor.getGroupId())
        .setArtifactId(muleBundleDescriptor.getArtifactId())
        .setVersion(muleBundleDescriptor.getVersion())
        .setBaseVersion(muleBundleDescriptor.getBaseVersion())
        .setType(muleBundleDescriptor.getType())
        .setClassifier(muleBundleDescriptor.getClassifier().orElse(null))
        .build();
  }
}
