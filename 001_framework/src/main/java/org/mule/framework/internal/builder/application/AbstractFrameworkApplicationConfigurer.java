/*
 * Collects application settings through set-once builder methods, then turns them into a framework
 * application in configure. Most setters reject a second call with IllegalStateException;
 * disableDslValidations is the exception. configure asks the abstract createApplicationDescriptor
 * for the descriptor, which is stored, and builds the application class loader from it. It then
 * assembles a DefaultFrameworkApplication from the class loader, the collected settings and the
 * domain framework. When withDomain is used, the installed resolver records the domain framework
 * when its resolve method runs. getDomainFramework checks that recorded framework against whether
 * the stored descriptor needs a domain, so that descriptor must exist first.
 */
package org.mule.framework.internal.builder.application;

import com.google.common.collect.ImmutableList;
import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.builder.ConfigurationsCreationConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.builder.PropertiesResolverConfigurer;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.DietMuleFrameworkStaticAnalysis;
import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.builder.configurations.DefaultConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.framework.internal.util.DependenciesUtils;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;
import org.mule.runtime.module.artifact.activation.api.descriptor.DeployableArtifactDescriptorCreator;
import org.mule.runtime.module.artifact.activation.api.descriptor.DomainDescriptorResolutionException;
import org.mule.runtime.module.artifact.activation.api.descriptor.DomainDescriptorResolver;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginClassLoaderResolver;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;
import org.w3c.dom.Document;

public abstract class AbstractFrameworkApplicationConfigurer implements InternalFrameworkApplicationConfigurer {

  /**
   * Returns Optional.empty() for every owner class loader and plugin descriptor pair, so no plugin
   * is given a class loader by this default.
   */
  private static final PluginClassLoaderResolver DEFAULT_PLUGIN_CLASSLOADER_RESOLVER =
      (ownerClassLoader, artifactPluginDescriptor) -> Optional.empty();

  /**
   * Starts as the no-domain resolver. withDomain and getDomainFramework compare against that value
   * to tell whether a domain resolver was installed.
   */
  private DomainDescriptorResolver domainDescriptorResolver = DomainDescriptorResolver.noDomainDescriptorResolver();
  /**
   * Stays null until configure runs createApplicationClassLoader. appDependsOnDomain dereferences
   * it without a check, so getDomainFramework needs it set whenever withDomain has been used.
   */
  private ApplicationDescriptor applicationDescriptor;
  /**
   * Stays null if withConfigurations is never called, and that null is passed on to the
   * application.
   */
  private InternalConfigurationsCreationConfigurer configsCreationConfigurer;
  /**
   * Always the default resolver. Subclasses change the plugin class loader behaviour by overriding
   * getPluginClassLoaderResolver, not by setting this field.
   */
  private final PluginClassLoaderResolver pluginClassLoaderResolver = DEFAULT_PLUGIN_CLASSLOADER_RESOLVER;
  private Path workingDirectory;
  /**
   * Defaults to true and can only be switched off. There is no set-once guard, so repeated calls
   * are harmless.
   */
  private boolean dslValidations = true;
  /**
   * Stays null unless withPropertiesResolver is called, and is then passed on as is.
   */
  private UnaryOperator<String> propertiesResolver;
  /**
   * Null means not set. Passing null to withMuleSources keeps it null, so a later call is still
   * accepted.
   */
  private Collection<ConfigResource> appConfigResources = null;
  private Map<String, Document> appXmlConfigDocuments = null;

  @Override
  public FrameworkApplicationConfigurer withConfigurations() {
    // Since no consumer is given, validateConfigurer is not run for the default configurer.
    return withConfigurations(new DefaultConfigurationsCreationConfigurer(), null);
  }

  @Override
  public FrameworkApplicationConfigurer withConfigurations(Consumer<ConfigurationsCreationConfigurer> configurer) {
    return withConfigurations(new DefaultConfigurationsCreationConfigurer(), configurer);
  }

  /**
   * Order matters here. The configurer is stored first, which closes the set-once guard; then the
   * consumer changes it; then the subclass hook validates the result. A consumer or validation
   * that throws leaves the configurer stored, so a retry is refused.
   */
  private FrameworkApplicationConfigurer withConfigurations(InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                            Consumer<ConfigurationsCreationConfigurer> configurer) {
    if (this.configsCreationConfigurer != null) {
      throw new IllegalStateException("Configurations creation has already been configured");
    }
    this.configsCreationConfigurer = configsCreationConfigurer;
    if (configurer != null) {
      configurer.accept(this.configsCreationConfigurer);
      validateConfigurer(this.configsCreationConfigurer);
    }

    return this;
  }

  @Override
  public FrameworkApplicationConfigurer withWorkingDirectory(Path workingDirectory) {
    // The argument checks run before the set-once check. A null or non-directory path therefore
    // reports IllegalArgumentException even if a directory was already set.
    if (workingDirectory == null) {
      throw new IllegalArgumentException("'workingDirectory' cannot be null");
    }
    if (!workingDirectory.toFile().exists() || !workingDirectory.toFile().isDirectory()) {
      throw new IllegalArgumentException("'workingDirectory' (" +
          workingDirectory.toString() +
          ") "
          + "must be an existing folder");
    }
    if (this.workingDirectory != null) {
      throw new IllegalStateException("'workingDirectory' have already been set");
    }

    this.workingDirectory = workingDirectory;
    return this;
  }

  protected Optional<Path> getWorkingDirectory() {
    return Optional.ofNullable(this.workingDirectory);
  }

  @Override
  public FrameworkApplicationConfigurer disableDslValidations() {
    this.dslValidations = false;

    return this;
  }

  @Override
  public FrameworkApplicationConfigurer withPropertiesResolver(Consumer<PropertiesResolverConfigurer> configurer) {
    // The guard only blocks a second call after a non-null resolver has been stored. The consumer
    // is called without a null check, so a null consumer causes a NullPointerException.
    if (propertiesResolver != null) {
      throw new IllegalStateException("'propertiesResolver' has already been configured");
    }

    DefaultPropertiesResolverConfigurer propertiesResolverConfigurer = new DefaultPropertiesResolverConfigurer();
    configurer.accept(propertiesResolverConfigurer);
    this.propertiesResolver = propertiesResolverConfigurer.getPropertiesResolver();
    return this;
  }

  @Override
  public FrameworkApplicationConfigurer withMuleSources(Collection<ConfigResource> appConfigResources) {
    if (this.appConfigResources != null) {
      throw new IllegalStateException("`appConfigResources` have already been set");
    }

    this.appConfigResources = appConfigResources;
    return this;
  }

  @Override
  public FrameworkApplicationConfigurer withConfigDocuments(Map<String, Document> appXmlConfigDocuments) {
    if (this.appXmlConfigDocuments != null) {
      throw new IllegalStateException("`appXmlConfigDocuments` have already been set");
    }

    this.appXmlConfigDocuments = appXmlConfigDocuments;
    return this;
  }

  /**
   * A subclass hook that accepts every configurer. Subclasses override it and throw to reject
   * settings.
   */
  protected void validateConfigurer(InternalConfigurationsCreationConfigurer configsCreationConfigurer) {
    // Do nothing
  }

  /**
   * The guard compares by reference with noDomainDescriptorResolver(), so only the first non-null
   * domainResolver is accepted. The function is not called here; it is called only when the
   * wrapping resolver's resolve method runs.
   */
  public FrameworkApplicationConfigurer withDomain(Function<BundleDescriptor, MuleFramework> domainResolver) {
    if (domainResolver == null) {
      throw new IllegalArgumentException("'domainResolver' cannot be null");
    }
    if (domainDescriptorResolver != DomainDescriptorResolver.noDomainDescriptorResolver()) {
      throw new IllegalStateException("'domainResolver' is already set");
    }

    this.domainDescriptorResolver = new MuleFrameworkDomainDescriptorResolver(domainResolver);
    return this;
  }

  @Override
  public final Optional<InternalMuleFramework> getDomainFramework() {
    // Runs only when withDomain was used. It fails in two cases: a domain framework was recorded
    // but the descriptor needs no domain, or the descriptor needs a domain but nothing was
    // recorded. Nothing is recorded if resolve never ran or never saw a domain.
    if (!domainDescriptorResolver.equals(DomainDescriptorResolver.noDomainDescriptorResolver())) {
      if (!appDependsOnDomain(applicationDescriptor) && getDomainFwk().isPresent()) {
        throw new IllegalStateException("'withDomain' resolved a domain, but application does not require one.");
      }
      if (appDependsOnDomain(applicationDescriptor) && !getDomainFwk().isPresent()) {
        throw new IllegalStateException("'withDomain' did not resolve a domain, but application requires one.");
      }
    }

    // The returned framework is cast to InternalMuleFramework. Any instance other than
    // DietMuleFrameworkStaticAnalysis has assertStarted called on it before it is returned.
    Optional<InternalMuleFramework> domainFwk = getDomainFwk().map(InternalMuleFramework.class::cast);
    domainFwk.filter(fwk -> !(fwk instanceof DietMuleFrameworkStaticAnalysis))
        .ifPresent(InternalMuleFramework::assertStarted);
    return domainFwk;
  }

  /**
   * && binds tighter than ||, so either a named non-"default" domain or a present domain
   * descriptor is enough. Example: name "default" with no descriptor gives false. A null name with
   * a present descriptor gives true.
   */
  protected final boolean appDependsOnDomain(ApplicationDescriptor applicationDescriptor) {
    return applicationDescriptor.getDomainName() != null && !applicationDescriptor.getDomainName().equals("default")
        || applicationDescriptor.getDomainDescriptor().isPresent();
  }

  protected final Collection<ConfigResource> getAppConfigResources() {
    return this.appConfigResources;
  }

  protected final Map<String, Document> getAppXmlConfigDocuments() {
    return this.appXmlConfigDocuments;
  }

  protected DomainDescriptorResolver getDomainDescriptorResolver() {
    return domainDescriptorResolver;
  }

  @Override
  public FrameworkApplication configure(ArtifactClassLoaderResolver classLoaderResolver,
                                        Supplier<DependencyResolver> dependencyResolver,
                                        Map<String, String> deploymentProperties,
                                        MavenConfiguration mavenConfiguration) {

    // Has to run first. Building the class loader also stores applicationDescriptor, which
    // getFrameworkApplication reads through getDomainFramework.
    MuleDeployableArtifactClassLoader applicationClassLoader =
        createApplicationClassLoader(classLoaderResolver, dependencyResolver, deploymentProperties,
                                     mavenConfiguration);

    return getFrameworkApplication(applicationClassLoader, configsCreationConfigurer, dslValidations, propertiesResolver,
                                   mavenConfiguration);
  }

  protected DefaultFrameworkApplication getFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                                                InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                                boolean dslValidations,
                                                                UnaryOperator<String> propertiesResolver,
                                                                MavenConfiguration mavenConfiguration) {
    // The domain framework's deployable artifact is cast to FrameworkDomain, so any other artifact
    // type fails with ClassCastException here. Both Optional.empty() arguments are fixed in this
    // default and are not taken from the collected settings.
    return new DefaultFrameworkApplication(applicationClassLoader, Optional.empty(), configsCreationConfigurer,
                                           this.getDomainFramework().map(dFwk -> (FrameworkDomain) dFwk
                                               .getFrameworkDeployableArtifact()),
                                           this.getWorkingDirectory(),
                                           dslValidations,
                                           propertiesResolver, Optional.empty(), this.getAppConfigResources(),
                                           this.getAppXmlConfigDocuments(),
                                           mavenConfiguration);
  }

  private MuleDeployableArtifactClassLoader createApplicationClassLoader(ArtifactClassLoaderResolver classLoaderResolver,
                                                                         Supplier<DependencyResolver> dependencyResolver,
                                                                         Map<String, String> deploymentProperties,
                                                                         MavenConfiguration mavenConfiguration) {
    // Starts empty and is filled by the subclass inside createApplicationDescriptor. It is then
    // copied into an immutable list in the set's iteration order, so duplicate URLs are dropped.
    final Set<URL> folderUrls = new HashSet<>();
    this.applicationDescriptor = createApplicationDescriptor(dependencyResolver, deploymentProperties,
                                                             getClassPathEntry(), folderUrls,
                                                             mavenConfiguration);
    return classLoaderResolver
        .createApplicationClassLoader(applicationDescriptor, getPluginClassLoaderResolver(),
                                      ImmutableList.copyOf(folderUrls));
  }

  /**
   * Null by default; subclasses that have a class path entry override this.
   */
  protected Path getClassPathEntry() {
    return null;
  }

  protected PluginClassLoaderResolver getPluginClassLoaderResolver() {
    return pluginClassLoaderResolver;
  }

  /**
   * Subclass contract: return the application descriptor, and add to folderUrls any folder URLs
   * the class loader should include. The base passes getClassPathEntry(), which may be null.
   */
  protected abstract ApplicationDescriptor createApplicationDescriptor(Supplier<DependencyResolver> dependencyResolver,
                                                                       Map<String, String> deploymentProperties,
                                                                       Path classPathEntry,
                                                                       Set<URL> folderUrls,
                                                                       MavenConfiguration mavenConfiguration);

  private Optional<MuleFramework> getDomainFwk() {
    // Only the resolver installed by withDomain records a framework. Any other resolver leads to
    // an empty result.
    if (domainDescriptorResolver instanceof MuleFrameworkDomainDescriptorResolver) {
      return Optional.ofNullable(((MuleFrameworkDomainDescriptorResolver) domainDescriptorResolver).getDomainFwk());
    }

    return Optional.empty();
  }

  private static class MuleFrameworkDomainDescriptorResolver implements DomainDescriptorResolver {

    private final Function<BundleDescriptor, MuleFramework> domainMuleFrameworkResolver;
    /**
     * Not final. It is overwritten on every resolve call that sees a domain, and stays null until
     * that first happens.
     */
    private MuleFramework domainFwk;

    public MuleFrameworkDomainDescriptorResolver(Function<BundleDescriptor, MuleFramework> domainMuleFrameworkResolver) {
      this.domainMuleFrameworkResolver = domainMuleFrameworkResolver;
    }

    public DomainDescriptor resolve(String name,
                                    org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor bundleDescriptor)
        throws DomainDescriptorResolutionException {
      // Example: name "default" with a null bundle descriptor skips this branch, so domainFwk is
      // left as is. A null name with a bundle descriptor takes the branch, and the domain
      // descriptor is named after the bundle's artifactId.
      if ((name != null && !name.equals("default")) || bundleDescriptor != null) {
        // The resolver function is applied before the descriptor is built. The domain framework is
        // therefore recorded even if descriptor creation below fails.
        domainFwk = domainMuleFrameworkResolver.apply(DependenciesUtils.muleToMavenDescriptor(bundleDescriptor));
        DomainDescriptor domainDescriptor = DeployableArtifactDescriptorCreator
            .domainDescriptorCreator()
            .create(name != null ? name : bundleDescriptor.getArtifactId());
        domainDescriptor.setBundleDescriptor(bundleDescriptor);
        return domainDescriptor;
      }

      // Null signals that no domain applies to this name and bundle descriptor.
      return null;
    }

    public MuleFramework getDomainFwk() {
      return domainFwk;
    }

  }
}
