package com.mulesoft.mule.framework.api.builder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

/**
 * Customizes the domain a {@link com.mulesoft.mule.framework.api.MuleFramework} is built from.
 */
public interface FrameworkDomainConfigurer extends FrameworkDeployableArtifactConfigurer {

  @Override
  FrameworkDomainConfigurer withConfigurations();

  /**
   * Creates the configurations of the domain, as declared with the given configurer.
   */
  FrameworkDomainConfigurer withConfigurations(Consumer<ConfigurationsCreationConfigurer> configurer);

  /**
   * Sets the folder where the domain is worked on.
   */
  FrameworkDomainConfigurer withWorkingDirectory(Path workingDirectory);

  /**
   * Skips the validation of the configuration files against their DSL.
   */
  FrameworkDomainConfigurer disableDslValidations();

  /**
   * Sets how the properties of the domain are resolved.
   */
  FrameworkDomainConfigurer withPropertiesResolver(Consumer<PropertiesResolverConfigurer> configurer);

  /**
   * Uses the given configuration files instead of those of the domain.
   */
  FrameworkDomainConfigurer withMuleSources(Collection<ConfigResource> domainConfigResources);

  /**
   * Uses the given configuration documents, by name, instead of those of the domain.
   */
  FrameworkDomainConfigurer withConfigDocuments(Map<String, Document> domainXmlConfigDocuments);

  /**
   * Adds the Java classes in the given class path entry to the domain.
   */
  FrameworkDomainConfigurer withJavaClasses(Path classPathEntry);
}
