package com.mulesoft.mule.framework.api.builder;

import com.mulesoft.mule.framework.api.MuleFramework;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

/**
 * Customizes the application a {@link MuleFramework} is built from.
 */
public interface FrameworkApplicationConfigurer extends FrameworkDeployableArtifactConfigurer {

  @Override
  FrameworkApplicationConfigurer withConfigurations();

  /**
   * Creates the configurations of the application, as declared with the given configurer.
   */
  FrameworkApplicationConfigurer withConfigurations(Consumer<ConfigurationsCreationConfigurer> configurer);

  /**
   * Sets the folder where the application is worked on.
   */
  FrameworkApplicationConfigurer withWorkingDirectory(Path workingDirectory);

  /**
   * Skips the validation of the configuration files against their DSL.
   */
  FrameworkApplicationConfigurer disableDslValidations();

  /**
   * Sets how the properties of the application are resolved.
   */
  FrameworkApplicationConfigurer withPropertiesResolver(Consumer<PropertiesResolverConfigurer> configurer);

  /**
   * Uses the given configuration files instead of those of the application.
   */
  FrameworkApplicationConfigurer withMuleSources(Collection<ConfigResource> appConfigResources);

  /**
   * Uses the given configuration documents, by name, instead of those of the application.
   */
  FrameworkApplicationConfigurer withConfigDocuments(Map<String, Document> appXmlConfigDocuments);

  /**
   * Adds the given resources to the application.
   */
  FrameworkApplicationConfigurer withResources(List<Path> resources);

  /**
   * Adds the Java classes in the given class path entry to the application.
   */
  FrameworkApplicationConfigurer withJavaClasses(Path classPathEntry);

  /**
   * Adds the plugin with the given coordinates.
   *
   * @return a {@link PluginBuilder} to complete the plugin with
   */
  PluginBuilder withPlugin(String groupId, String artifactId, String version);

  /**
   * Deploys the application into the domain built by the given function from the descriptor of the domain.
   */
  FrameworkApplicationConfigurer withDomain(Function<BundleDescriptor, MuleFramework> domainResolver);
}
