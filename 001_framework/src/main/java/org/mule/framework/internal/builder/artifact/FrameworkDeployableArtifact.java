package org.mule.framework.internal.builder.artifact;

import com.mulesoft.mule.framework.api.DeployableProjectModel;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;

/**
 * A deployable artifact used by the Framework, giving access to its class loaders, configuration and parsed model.
 */
public interface FrameworkDeployableArtifact extends Disposable {

  /**
   * @return the deployable artifact class loader.
   */
  MuleDeployableArtifactClassLoader getClassLoader();

  /**
   * @return the deployable artifact class loader for execution.
   */
  MuleDeployableArtifactClassLoader getExecutionClassLoader();

  /**
   * @return the maven configuration.
   */
  MavenConfiguration getMavenConfiguration();

  /**
   * Sets up the instance.
   *
   * @param extensionModels the extension models to include. Can be empty if the artifact does not require extensions.
   */
  void setUp(Set<ExtensionModel> extensionModels);

  /**
   * Sets up the instance with the given context and resolvers.
   * 
   * @param muleContext                   the mule context that will be provided to included mule artifacts
   * @param resolversFactory              required to resolve extension configurations and parameters
   * @param languageService               required to resolve expressions
   * @param extensionModels               the extension models to include. Can be empty if the artifact does not require
   *                                      extensions.
   * @throws ConfigurationException       if the configuration could not be set up
   * @throws InitialisationException      if couldn't be initialized
   */
  void setUp(MuleContext muleContext, ExtensionDesignTimeResolversFactory resolversFactory,
             ExpressionLanguageMetadataService languageService, Set<ExtensionModel> extensionModels)
      throws ConfigurationException, InitialisationException;

  /**
   * @return the deployable project model.
   */
  Optional<DeployableProjectModel> getDeployableProjectModel();

  /**
   * @return the mule xml parser
   */
  AstXmlParser getMuleXmlParser();

  /**
   * @return the ArtifactAst parsed from the configs of the artifact configured.
   */
  ArtifactAst getArtifactAst();

  /**
   * @return the configurations ASTs defined on {@link #getArtifactAst()}.
   */
  Optional<Collection<ComponentAst>> getConfigurationsAsts();

  /**
   * @return the configuration properties resolver provider for the instance.
   */
  ConfigurationPropertiesResolverProvider getConfigurationProperties();

  /**
   * @return {@code true} if configurations should be created, {@code false} if they should be lazily initialized
   */
  boolean isCreateConfigurations();

  /**
   *
   * @return the artifact type.
   */
  ArtifactType getArtifactType();

  /**
   * Indicate the path where the artifact should run
   *
   * @return the working directory of the artifact
   */
  Optional<Path> getWorkingDirectory();
}
