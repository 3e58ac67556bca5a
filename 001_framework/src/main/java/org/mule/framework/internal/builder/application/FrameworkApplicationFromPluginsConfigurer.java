/*
 * Builds a Mule application descriptor without a real project. Callers register plugins by
 * coordinates and, optionally, resource paths and a class-path folder. createApplicationDescriptor
 * then resolves each plugin through a DependencyResolver, merges the results keyed by group and
 * artifact id, and wraps them in a synthetic project model with fixed coordinates. Options that
 * configure the application's own configuration, properties or domain are rejected, because this
 * mode needs an artifact AST supplied elsewhere. The with* calls only fill instance state that
 * descriptor creation reads later, so they must all happen before it.
 */
package org.mule.framework.internal.builder.application;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Collections.singletonMap;
import static org.mule.framework.internal.util.DependenciesUtils.mavenToMuleDependencies;
import static org.mule.framework.internal.util.DependenciesUtils.mavenToMuleDescriptor;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorCreator.applicationDescriptorCreator;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorFactory.defaultArtifactDescriptorFactory;
import static org.mule.runtime.module.artifact.activation.api.descriptor.DomainDescriptorResolver.noDomainDescriptorResolver;
import static org.mule.runtime.module.artifact.activation.api.plugin.PluginDescriptorResolver.pluginDescriptorResolver;
import static org.mule.runtime.module.artifact.activation.api.plugin.PluginModelResolver.pluginModelResolver;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.builder.PluginBuilder;
import com.mulesoft.mule.framework.api.builder.PropertiesResolverConfigurer;
import com.mulesoft.mule.framework.api.dependency.DependencyResolutionException;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleScope;
import org.mule.runtime.api.deployment.meta.MuleApplicationModel;
import org.mule.runtime.api.deployment.meta.MuleArtifactLoaderDescriptor;
import org.mule.runtime.api.deployment.meta.Product;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginModelResolver;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

/**
 * Overrides the parent's hooks for validation, application creation and descriptor creation, and
 * refuses the parent-contract options that make no sense without a project.
 */
public class FrameworkApplicationFromPluginsConfigurer extends AbstractFrameworkApplicationConfigurer {

  /**
   * Shared by the synthetic model's name and the wrapper bundle's artifact id, so both identify
   * the same placeholder application.
   */
  private static final String EMPTY_PROJECT_NAME = "<empty>";
  /**
   * Fixed coordinates for the wrapper application; every descriptor built by this class uses them,
   * whatever plugins are added.
   */
  private static final BundleDescriptor EMPTY_APP_BUNDLE_DESCRIPTOR = new BundleDescriptor.Builder()
      .setGroupId("com.mulesoft.fwk.temp")
      .setArtifactId(EMPTY_PROJECT_NAME)
      .setVersion("0.0.1")
      .setBaseVersion("0.0.1")
      .setType("jar")
      .setClassifier("mule-application")
      .build();

  /**
   * Starts empty, and emptiness doubles as the "not yet set" marker, so an empty list passed to
   * withResources leaves a later call free to replace it.
   */
  private List<Path> resourcesPaths = emptyList();
  /**
   * Stays null until withJavaClasses; the non-null check there is what forbids a second call.
   */
  private Path classPathEntry;
  private final PluginModelResolver pluginModelResolver = pluginModelResolver();
  /**
   * One entry per withPlugin call, in call order; repeated coordinates give repeated entries,
   * which collapse later in addDependency.
   */
  private final List<DietPluginBuilder> pluginBuilders = new ArrayList<>();

  @Override
  public FrameworkApplicationConfigurer withConfigurations() {
    // Always throws, with the same message validateConfigurer uses when no artifact AST is
    // present.
    throw new IllegalStateException("In order to create configurations an artifact AST must be provided.");
  }

  @Override
  public FrameworkApplicationConfigurer disableDslValidations() {
    throw new UnsupportedOperationException("'disableDslValidations' not supported when building from plugins");
  }

  @Override
  public FrameworkApplicationConfigurer withPropertiesResolver(Consumer<PropertiesResolverConfigurer> configurer) {
    throw new UnsupportedOperationException("'withPropertiesResolver' not supported when building from plugins");
  }

  @Override
  public FrameworkApplicationConfigurer withResources(List<Path> resources) {
    if (resources == null) {
      throw new IllegalArgumentException("'resources' cannot be null");
    }
    // Rejects a second non-empty assignment; the list is stored as given rather than copied.
    if (!resourcesPaths.isEmpty()) {
      throw new IllegalStateException("'resources' is already set");
    }
    resourcesPaths = resources;
    return this;
  }

  @Override
  public FrameworkApplicationConfigurer withJavaClasses(Path classPathEntry) {
    if (classPathEntry == null) {
      throw new IllegalArgumentException("'classPathEntry' cannot be null");
    }
    if (this.classPathEntry != null) {
      throw new IllegalStateException("'classPathEntry' is already set");
    }
    this.classPathEntry = classPathEntry;
    return this;
  }

  @Override
  public PluginBuilder withPlugin(String groupId, String artifactId, String version) {
    // The version is used as both version and base version, and the classifier marks the artifact
    // as a plugin, which the resolver needs to treat it as one.
    org.mule.maven.pom.parser.api.model.BundleDescriptor pluginBundleDescriptor = new org.mule.maven.pom.parser.api.model.BundleDescriptor.Builder()
        .setGroupId(groupId)
        .setArtifactId(artifactId)
        .setVersion(version)
        .setBaseVersion(version)
        .setType("jar")
        .setClassifier("mule-plugin")
        .build();

    // The builder is kept so that createApplicationDescriptor can later read its plugin dependency
    // and any additional dependencies added through it.
    final DietPluginBuilder pluginBuilder = new DietPluginBuilder(this, pluginBundleDescriptor);
    pluginBuilders.add(pluginBuilder);
    return pluginBuilder;
  }

  @Override
  public FrameworkApplicationConfigurer withDomain(Function<org.mule.maven.pom.parser.api.model.BundleDescriptor, MuleFramework> domainMuleFrameworkResolver) {
    throw new UnsupportedOperationException("'withDomain' not supported when building from plugins");
  }

  @Override
  protected void validateConfigurer(InternalConfigurationsCreationConfigurer configsCreationConfigurer) {
    // Runs in place of the parent's check: building from plugins is only valid when the
    // configurations creator already carries an AST.
    if (configsCreationConfigurer.getArtifactAst() == null) {
      throw new IllegalStateException("In order to create configurations an artifact AST must be provided.");
    }
  }

  @Override
  protected DefaultFrameworkApplication getFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                                                InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                                boolean dslValidations,
                                                                UnaryOperator<String> propertiesResolver,
                                                                MavenConfiguration mavenConfiguration) {
    // The properties resolver and Maven configuration are not passed on; only the class loader,
    // configurations creator, working directory and validation flag reach the application.
    return new FromPluginsFrameworkApplication(applicationClassLoader,
                                               configsCreationConfigurer,
                                               getWorkingDirectory(),
                                               dslValidations);
  }

  @Override
  protected ApplicationDescriptor createApplicationDescriptor(Supplier<DependencyResolver> dependencyResolver,
                                                              Map<String, String> deploymentProperties,
                                                              Path classPathEntry,
                                                              Set<URL> folderUrls,
                                                              MavenConfiguration mavenConfiguration) {

    Path tempDirectory;
    try {
      // A null prefix lets the JDK choose the name; the directory becomes the project folder of
      // the wrapper model.
      tempDirectory = Files.createTempDirectory(null);
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }

    // Obtained once, so every plugin and additional dependency is resolved by the same resolver
    // instance.
    final DependencyResolver dr = dependencyResolver.get();

    // Keyed by group and artifact id so that only one version of each artifact survives;
    // addDependency decides which one.
    final Map<Pair<String, String>, BundleDependency> dependencies = new HashMap<>();
    // Maps a plugin's runtime descriptor to the extra dependencies injected into that plugin only,
    // as opposed to the shared list above.
    final Map<BundleDescriptor, List<org.mule.runtime.module.artifact.api.descriptor.BundleDependency>> additionalPluginDependencies =
        new HashMap<>();

    for (DietPluginBuilder pluginBuilder : pluginBuilders) {
      try {
        // The resolved dependency carries its transitive tree, which the next steps inspect.
        BundleDependency resolvedPluginDependency = dr.resolveFor(pluginBuilder.getPluginDependency());
        addDependency(dependencies, resolvedPluginDependency);

        // Only transitive dependencies that are themselves plugins become top-level entries; each
        // is rebuilt with its subtree flattened, so non-plugin libraries stay nested under their
        // plugin.
        resolvedPluginDependency.getTransitiveDependencies().stream()
            .filter(transitiveDependency -> transitiveDependency.getDescriptor().isPlugin())
            .forEach(transitiveDependency -> {
              addDependency(dependencies, transitiveToPluginDependency(transitiveDependency));
            });

        if (!pluginBuilder.getAdditionalDependencies().isEmpty()) {
          // A LinkedHashMap keeps first-insertion order of keys, so a later override replaces the
          // value but keeps its position in the resulting list.
          Map<Pair<String, String>, BundleDependency> resolvedAdditionalDependencies = new LinkedHashMap<>();
          for (org.mule.maven.pom.parser.api.model.BundleDescriptor additionalDependencyDescriptor : pluginBuilder
              .getAdditionalDependencies()) {
            addAdditionalPluginDependencies(resolvedAdditionalDependencies, dr.resolveFor(additionalDependencyDescriptor));
          }
          // If two builders resolve to the same plugin descriptor, the later builder's additional
          // dependencies overwrite the earlier entry.
          additionalPluginDependencies.put(
                                           mavenToMuleDescriptor(resolvedPluginDependency.getDescriptor()),
                                           mavenToMuleDependencies(new ArrayList<>(resolvedAdditionalDependencies.values())));
        }

      } catch (DependencyResolutionException e) {
        // The first resolution failure aborts the whole loop, wrapped as an unchecked argument
        // error.
        throw new IllegalArgumentException(e);
      }
    }

    List<String> resourcesNames = new ArrayList<>();
    // Adds to the caller's folderUrls set and fills resourcesNames, which are then exported
    // through the model below.
    buildResourcesUrls(resourcesPaths, folderUrls, resourcesNames);

    // Creates a fake model...
    final MuleApplicationModel model = new MuleApplicationModel.MuleApplicationModelBuilder()
        .setName(EMPTY_PROJECT_NAME)
        .setMinMuleVersion("4.5.0")
        .setRequiredProduct(Product.MULE_EE)
        .withBundleDescriptorLoader(new MuleArtifactLoaderDescriptor("mule",
                                                                     emptyMap()))
        .withClassLoaderModelDescriptorLoader(new MuleArtifactLoaderDescriptor("mule",
                                                                               singletonMap("exportedResources",
                                                                                            resourcesNames)))
        .build();

    // The dependency list comes from the merged map's values, so its order follows HashMap
    // iteration rather than registration order.
    final DeployableProjectModel wrapperAppModel = new DeployableProjectModel(emptyList(), emptyList(),
                                                                              resourcesPaths,
                                                                              EMPTY_APP_BUNDLE_DESCRIPTOR,
                                                                              () -> model,
                                                                              tempDirectory.toFile(),
                                                                              mavenToMuleDependencies(new ArrayList<>(dependencies
                                                                                  .values())),
                                                                              emptySet(),
                                                                              additionalPluginDependencies);
    // Validated before reaching the factory, so inconsistencies in the assembled model surface
    // here.
    wrapperAppModel.validate();

    // The plugin model resolver is the instance field, so successive descriptor creations share
    // it; no domain is ever resolved.
    return defaultArtifactDescriptorFactory()
        .createApplicationDescriptor(wrapperAppModel, deploymentProperties, pluginModelResolver,
                                     pluginDescriptorResolver(),
                                     noDomainDescriptorResolver(),
                                     applicationDescriptorCreator());
  }

  /**
   * Copies descriptor, scope and URI, then attaches the whole subtree as direct transitive
   * dependencies. For example, a plugin P whose tree is P to A to B ends up with both A and B
   * directly under it.
   */
  private BundleDependency transitiveToPluginDependency(BundleDependency transitiveDependency) {
    final BundleDependency.Builder builder = new BundleDependency.Builder()
        .setDescriptor(transitiveDependency.getDescriptor())
        .setScope(transitiveDependency.getScope())
        .setBundleUri(transitiveDependency.getBundleUri());

    final Set<BundleDependency> transitiveDeps = new HashSet<>();
    getTransitiveDependencies(transitiveDependency, transitiveDeps);
    transitiveDeps.forEach(builder::addTransitiveDependency);

    return builder.build();
  }

  /**
   * Depth-first walk adding every level into one set, so a dependency reached through several
   * paths is stored once, according to BundleDependency equality.
   */
  private void getTransitiveDependencies(BundleDependency bundleDependency, Set<BundleDependency> transitiveDeps) {
    transitiveDeps.addAll(bundleDependency.getTransitiveDependencies());
    bundleDependency.getTransitiveDependencies().forEach(transitiveDependency -> {
      getTransitiveDependencies(transitiveDependency, transitiveDeps);
    });

  }

  /**
   * Recurses only through compile-scope transitives, so test- or provided-scope branches of an
   * additional dependency are never added.
   */
  private void addAdditionalPluginDependencies(Map<Pair<String, String>, BundleDependency> resolvedAdditionalDependencies,
                                               BundleDependency resolvedAdditionalDependency) {
    addDependency(resolvedAdditionalDependencies, resolvedAdditionalDependency);
    resolvedAdditionalDependency.getTransitiveDependencies().stream()
        .filter(transitiveDependency -> BundleScope.COMPILE.equals(transitiveDependency.getScope()))
        .forEach(transitiveDependency -> addAdditionalPluginDependencies(resolvedAdditionalDependencies, transitiveDependency));
  }

  /**
   * Collects each resource's folder URL and the names it exposes, rejecting the whole set on the
   * first duplicate name.
   */
  private void buildResourcesUrls(List<Path> resources, Set<URL> folderUrls, List<String> resourcesNames) {
    final Set<String> resourcesNamesSet = new HashSet<>();
    resources.forEach(resourceFolder -> {
      try {
        final File resourceFile = resourceFolder.toFile();

        // Missing paths fail fast, and the message names only the last path element.
        if (!resourceFile.exists()) {
          throw new IllegalArgumentException(resourceFile.getName() + " not exists");
        }
        if (!resourceFile.isDirectory()) {
          // A single file contributes its parent folder to the URLs, and its bare file name
          // becomes the exported name.
          folderUrls.add(resourceFile.getParentFile().toURI().toURL());
          if (resourcesNamesSet.contains(resourceFile.getName())) {
            throw new IllegalArgumentException("Duplicated resources: " + resourceFile.getName());
          }
          resourcesNamesSet.add(resourceFile.getName());

        } else {
          folderUrls.add(resourceFile.toURI().toURL());

          // A folder contributes itself, and every regular file inside it, at any depth, is named
          // relative to it. For example, folder r holding a/b.txt exports "a/b.txt" on a system
          // using forward slashes.
          try (Stream<Path> files = Files.walk(resourceFolder)) {
            files.filter(Files::isRegularFile)
                .map(file -> resourceFolder.relativize(file).toString())
                .forEach(fileName -> {
                  // Duplicates are checked across all resources, so the same relative name in two
                  // different folders is rejected.
                  if (resourcesNamesSet.contains(fileName)) {
                    throw new IllegalArgumentException("Duplicated resources: " + fileName);
                  }
                  resourcesNamesSet.add(fileName);
                });
          }
        }
      } catch (IOException e) {
        throw new MuleRuntimeException(e);
      }
    });

    // Copied out of a HashSet, so the exported order is unspecified.
    resourcesNames.addAll(resourcesNamesSet);
  }

  /**
   * A new entry for an unseen artifact is always stored. For an artifact already present, the new
   * entry replaces the stored one only when mustOverrideArtifact, given the stored descriptor
   * first and the new one second, returns true; otherwise the first one added stays.
   */
  private void addDependency(Map<Pair<String, String>, BundleDependency> dependencies, BundleDependency dependency) {
    final Pair<String, String> artifactId =
        new Pair<>(dependency.getDescriptor().getGroupId(), dependency.getDescriptor().getArtifactId());
    if (!dependencies.containsKey(artifactId)
        || MuleFrameworkUtils.mustOverrideArtifact(dependencies.get(artifactId).getDescriptor(), dependency.getDescriptor())) {
      dependencies.put(artifactId, dependency);
    }
  }
}
