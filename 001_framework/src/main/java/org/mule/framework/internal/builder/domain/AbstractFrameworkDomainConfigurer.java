/*
 * Collects domain build settings through chained setters, then on configure builds a domain class
 * loader and wraps it, together with those settings, in a DefaultFrameworkDomain. Each setter
 * stores one value and returns this, and most of them throw IllegalStateException when their field
 * is already non-null. configure first asks the subclass for a DomainDescriptor through
 * createDomainDescriptor, which may add folder URLs to a shared set. It passes that descriptor,
 * the plugin resolver and a snapshot of those URLs to the ArtifactClassLoaderResolver, then hands
 * the resulting loader and the stored settings to getFrameworkDomain. Subclasses override
 * getClassPathEntry, getPluginClassLoaderResolver and getFrameworkDomain to change where the
 * descriptor, plugins and resulting domain come from.
 */
package org.mule.framework.internal.builder.domain;

import static com.google.common.collect.ImmutableList.copyOf;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

import com.mulesoft.mule.framework.api.builder.ConfigurationsCreationConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;
import com.mulesoft.mule.framework.api.builder.PropertiesResolverConfigurer;

import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.application.DefaultPropertiesResolverConfigurer;
import org.mule.framework.internal.builder.configurations.DefaultConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;
import org.mule.runtime.module.artifact.activation.api.plugin.PluginClassLoaderResolver;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;
import org.w3c.dom.Document;

public abstract class AbstractFrameworkDomainConfigurer implements InternalFrameworkDomainConfigurer {

  /**
   * Returns an empty Optional for every plugin descriptor, so this configurer supplies no existing
   * plugin class loader for any plugin.
   */
  private static final PluginClassLoaderResolver DEFAULT_PLUGIN_CLASSLOADER_RESOLVER =
      (ownerClassLoader, artifactPluginDescriptor) -> Optional.empty();

  /**
   * Stays null until a withConfigurations overload runs; configure passes it on as is, so a domain
   * built without calling withConfigurations receives null here.
   */
  private InternalConfigurationsCreationConfigurer configsCreationConfigurer;
  private final PluginClassLoaderResolver pluginClassLoaderResolver = DEFAULT_PLUGIN_CLASSLOADER_RESOLVER;
  private Path workingDirectory;
  /**
   * On by default; only disableDslValidations changes it, and nothing sets it back to true.
   */
  private boolean dslValidations = true;
  private UnaryOperator<String> propertiesResolver;
  /**
   * Null means "not set", and the set-once checks test for null, so passing null to
   * withMuleSources or withConfigDocuments leaves the field open for a later call.
   */
  private Collection<ConfigResource> domainConfigResources = null;
  private Map<String, Document> domainXmlConfigDocuments = null;

  @Override
  public FrameworkDomainConfigurer withConfigurations() {
    return withConfigurations(new DefaultConfigurationsCreationConfigurer(), null);
  }

  @Override
  public FrameworkDomainConfigurer withConfigurations(Consumer<ConfigurationsCreationConfigurer> configurer) {
    return withConfigurations(new DefaultConfigurationsCreationConfigurer(), configurer);
  }

  /**
   * Shared by both public overloads, each of which passes a fresh
   * DefaultConfigurationsCreationConfigurer. The caller's callback mutates that instance before
   * validateConfigurer sees it, so subclasses validate exactly what the caller set; with no
   * callback, validation is skipped and the defaults stay.
   */
  private FrameworkDomainConfigurer withConfigurations(InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                       Consumer<ConfigurationsCreationConfigurer> configurer) {
    // Checked before assignment, so a second call fails and the first configurer is kept.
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
  public FrameworkDomainConfigurer withWorkingDirectory(Path workingDirectory) {
    // The null check must come first because the next check calls toFile on the path.
    if (workingDirectory == null) {
      throw new IllegalArgumentException("'workingDirectory' cannot be null");
    }
    // Argument checks run before the set-once check, so a second call with a bad path reports
    // IllegalArgumentException rather than IllegalStateException.
    if (!workingDirectory.toFile().exists() || !workingDirectory.toFile().isDirectory()) {
      throw new IllegalArgumentException("'workingDirectory' (" + workingDirectory.toString() + ") must be an existing folder");
    }
    if (this.workingDirectory != null) {
      throw new IllegalStateException("'workingDirectory' have already been set");
    }
    this.workingDirectory = workingDirectory;

    return this;
  }

  protected Optional<Path> getWorkingDirectory() {
    return ofNullable(workingDirectory);
  }

  @Override
  public FrameworkDomainConfigurer disableDslValidations() {
    this.dslValidations = false;
    return this;
  }

  @Override
  public FrameworkDomainConfigurer withPropertiesResolver(Consumer<PropertiesResolverConfigurer> configurer) {
    if (propertiesResolver != null) {
      throw new IllegalStateException("'propertiesResolver' has already been configured");
    }
    final DefaultPropertiesResolverConfigurer propertiesResolverConfigurer = new DefaultPropertiesResolverConfigurer();
    // The callback configures a fresh resolver configurer; if it leaves the resolver null, the
    // field stays null and a later call is accepted again.
    configurer.accept(propertiesResolverConfigurer);
    propertiesResolver = propertiesResolverConfigurer.getPropertiesResolver();
    return this;
  }

  @Override
  public FrameworkDomainConfigurer withMuleSources(Collection<ConfigResource> domainConfigResources) {
    if (this.domainConfigResources != null) {
      throw new IllegalStateException("`domainConfigResources` have already been set");
    }
    this.domainConfigResources = domainConfigResources;
    return this;
  }

  @Override
  public FrameworkDomainConfigurer withConfigDocuments(Map<String, Document> domainXmlConfigDocuments) {
    if (this.domainXmlConfigDocuments != null) {
      throw new IllegalStateException("`domainXmlConfigDocuments` have already been set");
    }
    this.domainXmlConfigDocuments = domainXmlConfigDocuments;
    return this;
  }

  /**
   * No-op hook, called only when withConfigurations received a non-null callback.
   */
  protected void validateConfigurer(InternalConfigurationsCreationConfigurer configsCreationConfigurer) {}

  protected final Collection<ConfigResource> getDomainConfigResources() {
    return domainConfigResources;
  }

  protected final Map<String, Document> getDomainXmlConfigDocuments() {
    return domainXmlConfigDocuments;
  }

  /**
   * The class loader is created before the domain because the domain is built around it; nothing
   * here stops configure from running more than once.
   */
  @Override
  public FrameworkDomain configure(ArtifactClassLoaderResolver classLoaderResolver,
                                   Map<String, String> deploymentProperties,
                                   MavenConfiguration mavenConfiguration) {
    MuleDeployableArtifactClassLoader domainClassLoader =
        createDomainClassLoader(classLoaderResolver, deploymentProperties, mavenConfiguration);
    return getFrameworkDomain(domainClassLoader,
                              configsCreationConfigurer,
                              dslValidations,
                              propertiesResolver, mavenConfiguration);
  }

  /**
   * The base version passes an empty project model and an empty AST parser; the project-based
   * subclasses override this to supply them.
   */
  protected DefaultFrameworkDomain getFrameworkDomain(MuleDeployableArtifactClassLoader domainClassLoader,
                                                      InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                                      boolean dslValidations,
                                                      UnaryOperator<String> propertiesResolver,
                                                      MavenConfiguration mavenConfiguration) {
    return new DefaultFrameworkDomain(domainClassLoader, empty(), configsCreationConfigurer,
                                      getWorkingDirectory(), dslValidations, propertiesResolver, empty(),
                                      getDomainConfigResources(), getDomainXmlConfigDocuments(), mavenConfiguration);
  }

  private MuleDeployableArtifactClassLoader createDomainClassLoader(ArtifactClassLoaderResolver classLoaderResolver,
                                                                    Map<String, String> deploymentProperties,
                                                                    MavenConfiguration mavenConfiguration) {
    // createDomainDescriptor fills this set as a side effect; Java evaluates arguments left to
    // right, so the descriptor is built and the set filled before copyOf takes its immutable
    // snapshot. Because the set is a HashSet, the snapshot's order is not defined.
    final Set<URL> folderUrls = new HashSet<>();
    return classLoaderResolver.createDomainClassLoader(createDomainDescriptor(deploymentProperties,
                                                                              getClassPathEntry(), folderUrls,
                                                                              mavenConfiguration),
                                                       getPluginClassLoaderResolver(), copyOf(folderUrls));
  }

  /**
   * Null means no extra class path entry; subclasses that accept withJavaClasses return the stored
   * path.
   */
  protected Path getClassPathEntry() {
    return null;
  }

  protected PluginClassLoaderResolver getPluginClassLoaderResolver() {
    return pluginClassLoaderResolver;
  }

  /**
   * Implementations may add URLs to folderUrls; whatever they add becomes extra entries of the
   * domain class loader.
   */
  protected abstract DomainDescriptor createDomainDescriptor(Map<String, String> deploymentProperties,
                                                             Path classPathEntry,
                                                             Set<URL> folderUrls,
                                                             MavenConfiguration mavenConfiguration);

}
