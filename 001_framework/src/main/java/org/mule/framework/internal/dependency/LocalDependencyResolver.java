/*
 * Resolves bundle dependencies offline against one local Maven repository, wrapping a default
 * resolver built for that repository. A dependency counts as packaged when a
 * classloader-model.json file sits in the same directory as its resolved artifact file. For
 * packaged dependencies, the transitive dependencies are read from that model instead of being
 * resolved through Maven. Every other request goes to the wrapped resolver unchanged.
 */
package org.mule.framework.internal.dependency;

import com.mulesoft.mule.framework.api.dependency.DependencyResolutionException;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Function;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.maven.pom.parser.api.model.BundleScope;
import org.mule.tools.api.classloader.ClassLoaderModelJsonSerializer;
import org.mule.tools.api.classloader.model.Artifact;
import org.mule.tools.api.classloader.model.ClassLoaderModel;

/**
 * Each instance owns its wrapped resolver, so dispose must be called to release it.
 */
public class LocalDependencyResolver implements DependencyResolver {

  /**
   * Also used as the base for relative URIs in a classloader model: they resolve against this
   * path's parent directory.
   */
  private final Path mavenRepositoryPath;
  private final DependencyResolver defaultDependencyResolver;

  public LocalDependencyResolver(Path mavenRepositoryPath) {
    this.mavenRepositoryPath = mavenRepositoryPath;
    // Offline mode means resolution only sees what already exists in the local repository.
    this.defaultDependencyResolver = DependencyResolver
        .defaultDependencyResolver(new MavenConfiguration.MavenConfigurationBuilder()
            .offlineMode(true)
            .localMavenRepositoryLocation(mavenRepositoryPath.toFile())
            .build());
  }

  @Override
  public BundleDependency resolveFor(BundleDescriptor descriptor) throws DependencyResolutionException {
    // The artifact is resolved on its own first, because its file location is needed to look for
    // the sibling classloader-model.json.
    BundleDependency resolvedDependency = defaultDependencyResolver.resolveArtifact(descriptor);
    if (isPackagedDependency(resolvedDependency)) {
      return getDependencyFromDescriptor(resolvedDependency, mavenRepositoryPath);
    }
    return defaultDependencyResolver.resolveFor(descriptor);
  }

  @Override
  public BundleDependency resolveArtifact(BundleDescriptor descriptor) throws DependencyResolutionException {
    return defaultDependencyResolver.resolveArtifact(descriptor);
  }

  @Override
  public void dispose() {
    defaultDependencyResolver.dispose();
  }

  /**
   * Copies the artifact's descriptor, with the base version set to the plain version and the scope
   * set to COMPILE. Each dependency listed in the model is then added as a transitive dependency,
   * also with COMPILE scope.
   */
  private static BundleDependency getDependencyFromDescriptor(BundleDependency bundleDependency,
                                                              Path localRepositoryLocation) {
    final ClassLoaderModel classLoaderModel =
        ClassLoaderModelJsonSerializer.deserialize(getClassLoaderModelDescriptor(new File(bundleDependency.getBundleUri())));

    BundleDependency.Builder builder = new BundleDependency.Builder().setDescriptor(new BundleDescriptor.Builder()
        .setArtifactId(bundleDependency.getDescriptor().getArtifactId())
        .setGroupId(bundleDependency.getDescriptor().getGroupId())
        .setClassifier(bundleDependency.getDescriptor().getClassifier().orElse(null))
        .setType(bundleDependency.getDescriptor().getType())
        .setVersion(bundleDependency.getDescriptor().getVersion())
        .setBaseVersion(bundleDependency.getDescriptor().getVersion())
        .build())
        .setScope(BundleScope.COMPILE)
        .setBundleUri(bundleDependency.getBundleUri());

    // A relative model URI is resolved against the repository's parent directory. With the
    // repository at /work/repo and a model URI of repository/a.jar, the result is the URI of
    // /work/repository/a.jar.
    classLoaderModel.getDependencies().stream()
        .map(mulePluginDependency -> createBundleDependencyFromPackagerDependency(uri -> new File(localRepositoryLocation
            .getParent().toFile(), uri.toString()).toURI()).apply(mulePluginDependency))
        .forEach(builder::addTransitiveDependency);

    return builder.build();
  }


  private static Function<Artifact, BundleDependency> createBundleDependencyFromPackagerDependency(Function<URI, URI> uriResolver) {
    return (d) -> {
      URI bundle = d.getUri();
      // Absolute URIs are kept as they are; only relative ones go through the resolver function.
      if (!d.getUri().isAbsolute()) {
        bundle = uriResolver.apply(d.getUri());
      }
      return new BundleDependency.Builder()
          .setDescriptor(new BundleDescriptor.Builder()
              .setArtifactId(d.getArtifactCoordinates().getArtifactId())
              .setGroupId(d.getArtifactCoordinates().getGroupId())
              .setClassifier(d.getArtifactCoordinates().getClassifier())
              .setType(d.getArtifactCoordinates().getType())
              .setVersion(d.getArtifactCoordinates().getVersion())
              .setBaseVersion(d.getArtifactCoordinates().getVersion())
              .build())
          .setScope(BundleScope.COMPILE)
          .setBundleUri(bundle)
          .build();
    };
  }

  private static boolean isPackagedDependency(BundleDependency bundleDependency) {
    // With no artifact file there is nothing to check beside it, so the artifact is treated as not
    // packaged.
    if (bundleDependency.getBundleUri() == null) {
      return false;
    }
    return getClassLoaderModelDescriptor(new File(bundleDependency.getBundleUri())).exists();
  }

  private static File getClassLoaderModelDescriptor(File artifactFile) {
    return new File(artifactFile.getParent(), "classloader-model.json");
  }
}
