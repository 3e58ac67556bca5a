/*
 * Builds and caches the configuration-properties resolver provider for an artifact. The first
 * configure call creates it, and later calls do nothing. If no AST was set through
 * fromArtifactAst, it builds a full hierarchy from the AST passed in: deployment properties,
 * global properties, the properties file and providers declared in components. It then installs
 * that resolver on the AST. Otherwise it builds a resolver over deployment properties only.
 * getConfigurationProperties returns null until configure has run.
 */
package org.mule.framework.internal.builder.configurations;

import com.mulesoft.mule.framework.api.builder.ConfigurationsCreationConfigurer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesHierarchyBuilder;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolver;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider;
import org.mule.runtime.config.api.properties.PropertiesResolverUtils;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationProperty;

public class DefaultConfigurationsCreationConfigurer implements InternalConfigurationsCreationConfigurer {

  /**
   * Set only through fromArtifactAst; when non-null, configure takes the
   * deployment-properties-only path and does not use its own AST argument.
   */
  protected ArtifactAst artifactAst;
  /**
   * Null until configure runs; once set, it is never rebuilt.
   */
  protected ConfigurationPropertiesResolverProvider configurationProperties;

  /**
   * Returns this so calls can be chained.
   */
  public ConfigurationsCreationConfigurer fromArtifactAst(ArtifactAst artifactAst) {
    this.artifactAst = artifactAst;
    return this;
  }

  @Override
  public ArtifactAst getArtifactAst() {
    return artifactAst;
  }

  @Override
  public void configure(ArtifactAst artifactAst, ClassLoader resourceProviderClassLoader,
                        Map<String, String> deploymentProperties)
      throws InitialisationException, ConfigurationException {
    if (configurationProperties == null) {
      if (this.artifactAst == null) {
        this.configurationProperties = createConfigurationProperties(artifactAst, resourceProviderClassLoader,
                                                                     deploymentProperties);

        // initialiseIfNeeded only acts when the provider is Initialisable.
        LifecycleUtils.initialiseIfNeeded(this.configurationProperties);
        // Replaces the partial resolver that createConfigurationProperties installed on the AST
        // with the complete one.
        artifactAst.updatePropertiesResolver(configurationProperties.getConfigurationPropertiesResolver());
      } else {
        this.configurationProperties =
            createSimpleConfigurationProperties(deploymentProperties);
      }
    }
  }

  protected ConfigurationPropertiesResolverProvider createConfigurationProperties(ArtifactAst artifactAst,
                                                                                  ClassLoader externalResourceClassLoader,
                                                                                  Map<String, String> deploymentProperties) {
    // The same supplier feeds both the partial and complete builders, so global properties resolve
    // the same way in both.
    Supplier<Map<String, ConfigurationProperty>> globalPropertiesSupplier =
        PropertiesResolverUtils.createGlobalPropertiesSupplier(artifactAst);

    // Has no properties file and no component providers yet; missing properties do not fail,
    // because many cannot be resolved at this stage.
    ConfigurationPropertiesResolver partialResolver = new ConfigurationPropertiesHierarchyBuilder()
        .withDeploymentProperties(deploymentProperties)
        .withGlobalPropertiesSupplier(globalPropertiesSupplier)
        .withoutFailuresIfPropertyNotPresent()
        .build();

    // For the collection of configuration properties providers, the artifactAst must be complete. This means we first
    // have to be able to resolve the properties. We temporarily use this resolver to read the properties dsl file, some of
    // the configuration properties providers and then continue with the creation of the final resolvers.
    artifactAst.updatePropertiesResolver(partialResolver);

    // Unlike the partial resolver, this adds the properties file read through the external class
    // loader; component providers are added once collected below.
    ConfigurationPropertiesHierarchyBuilder completeBuilder = new ConfigurationPropertiesHierarchyBuilder()
        .withDeploymentProperties(deploymentProperties)
        .withPropertiesFile(externalResourceClassLoader)
        .withGlobalPropertiesSupplier(globalPropertiesSupplier).withoutFailuresIfPropertyNotPresent();


    // Keyed by provider description, so a provider found in several passes is registered once.
    Map<String, ConfigurationPropertiesProvider> providers = new HashMap<>();

    // First pass runs under the caller's current context class loader.
    collectConfigurationPropertiesProviders(artifactAst, externalResourceClassLoader, partialResolver, providers);

    // This is to cover the case for providers coming from extensions, collected with each extension's class loader as TCCL
    artifactAst.topLevelComponentsStream()
        .map(ComponentAst::getExtensionModel)
        .map(MuleFrameworkUtils::getClassLoader)
        .filter(cl -> !cl.equals(Thread.currentThread().getContextClassLoader()))
        .forEach(classLoader -> {
          // Saved so the finally block restores the caller's class loader even if collection
          // throws. Each top-level component whose extension class loader differs from it triggers
          // another full scan of the AST, and the map drops duplicates.
          final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
          try {
            Thread.currentThread().setContextClassLoader(classLoader);
            collectConfigurationPropertiesProviders(artifactAst, externalResourceClassLoader, partialResolver, providers);
          } finally {
            Thread.currentThread().setContextClassLoader(tccl);
          }
        });

    // Each unique provider becomes an application-properties layer; iteration follows HashMap
    // order, so the order among these layers is not fixed.
    providers.values().forEach(completeBuilder::withApplicationProperties);

    return ConfigurationPropertiesResolverProvider.fromResolver(completeBuilder.build());
  }

  /**
   * Gets providers from the AST's components, resolving their parameters with the partial
   * resolver, and keeps only the first provider seen per description. For example, if two passes
   * both yield a provider described as "X", the second is ignored.
   */
  private void collectConfigurationPropertiesProviders(ArtifactAst artifactAst, ClassLoader externalResourceClassLoader,
                                                       ConfigurationPropertiesResolver partialResolver,
                                                       Map<String, ConfigurationPropertiesProvider> providers) {
    PropertiesResolverUtils
        .getConfigurationPropertiesProvidersFromComponents(artifactAst, externalResourceClassLoader, partialResolver)
        .forEach(provider -> {
          if (!providers.containsKey(provider.getDescription())) {
            providers.put(provider.getDescription(), provider);
          }
        });
  }

  /**
   * Create a simple configuration properties provider that only resolves the given deployment properties.
   *
   * @return a ConfigurationPropertiesResolverProvider which resolves only the deployment properties.
   */
  protected ConfigurationPropertiesResolverProvider createSimpleConfigurationProperties(Map<String, String> deploymentProperties) {
    // No global properties, properties file or component providers are included here.
    return ConfigurationPropertiesResolverProvider.fromResolver(new ConfigurationPropertiesHierarchyBuilder()
        .withDeploymentProperties(deploymentProperties)
        .withoutFailuresIfPropertyNotPresent()
        .build());
  }

  /**
   * Null if configure has not been called.
   */
  @Override
  public ConfigurationPropertiesResolverProvider getConfigurationProperties() {
    return configurationProperties;
  }

}
