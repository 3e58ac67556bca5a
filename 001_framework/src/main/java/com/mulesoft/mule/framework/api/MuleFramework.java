package com.mulesoft.mule.framework.api;

import com.mulesoft.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory;
import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkRefreshConfigurer;
import com.mulesoft.mule.framework.api.dsl.xml.XmlDslInfo;
import com.mulesoft.mule.framework.api.execution.MuleExecutionFramework;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.extension.config.fluent.ConfigurationCreationCommand;
import com.mulesoft.mule.framework.api.tooling.MuleToolingFramework;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;

/**
 * A Mule application, domain or set of plugins loaded into a light Mule runtime. What it can answer depends on the
 * {@link UsageMode} it was built with; the other operations throw {@link UnsupportedOperationException}.
 * <p>
 * Instances are created through {@link #builder()} and must be closed when no longer needed.
 */
public interface MuleFramework extends AutoCloseable {

  /**
   * @return a new {@link Builder}, created by the {@link AbstractMuleFrameworkBuilderFactory} found in the classpath
   */
  static Builder builder() {
    return AbstractMuleFrameworkBuilderFactory.getInstance().create();
  }

  /**
   * Sets the system properties used when running from the static analysis BOM: type resolution never connects to
   * external systems.
   */
  static void configureForStaticAnalysisBom() {
    System.setProperty("mule.framework.typeResolution.offline", "true");
  }

  /**
   * @param name the name of the extension
   * @return the {@link ExtensionModel} of the extension with the given name, if loaded
   */
  Optional<ExtensionModel> getExtensionModel(String name);

  /**
   * @param coordinates the coordinates of the plugin that holds the extension
   * @return the {@link ExtensionModel} of the extension with the given coordinates, if loaded
   */
  Optional<ExtensionModel> getExtensionModel(ArtifactCoordinates coordinates);

  /**
   * @return the {@link ExtensionModel}s of the core and of every loaded plugin
   */
  Set<ExtensionModel> getExtensionModels();

  /**
   * @return the {@link ArtifactAst} of the deployable artifact
   */
  Optional<ArtifactAst> getArtifactAst();

  /**
   * @return the {@link ComponentAst}s of the global configurations of the deployable artifact
   */
  Stream<ComponentAst> getConfigsAst();

  /**
   * @return the {@link DeployableProjectModel} of the deployable artifact, if it was built from a project
   */
  Optional<DeployableProjectModel> getDeployableProjectModel();

  /**
   * @return the XML DSL information of the core and of the loaded extensions
   */
  XmlDslInfo getXmlDslInfo();

  /**
   * Runs the given task with the class loader of the deployable artifact as the thread context class loader.
   */
  <T> T onExecutionClassLoader(Callable<T> task) throws Exception;

  /**
   * Runs the given task with the class loader of the deployable artifact as the thread context class loader.
   */
  void onExecutionClassLoader(Runnable task);

  /**
   * @param extensionModel the extension to resolve the DSL syntax of
   * @return a {@link DslSyntaxResolver} for the given extension
   */
  DslSyntaxResolver getDslSyntaxResolver(ExtensionModel extensionModel);

  /**
   * @return the {@link MuleToolingFramework} of this instance
   */
  MuleToolingFramework getToolingFramework();

  /**
   * @return the {@link MuleExecutionFramework} of this instance
   */
  MuleExecutionFramework getExecutionFramework();

  /**
   * @return the {@link ExpressionManager} of this instance
   */
  ExpressionManager getExpressionManager();

  /**
   * Creates a configuration of the given extension, described by the given command.
   *
   * @return a {@link ConfigurationHandler} for the created configuration
   */
  ConfigurationHandler createExtensionConfiguration(String extensionName, String configModelName,
                                                    Consumer<ConfigurationCreationCommand> command);

  /**
   * Evaluates the given expression with the given bindings.
   */
  TypedValue evaluateExpression(String expression, BindingContext bindingContext);

  /**
   * What a {@link MuleFramework} is built for.
   */
  enum UsageMode {
    /**
     * Only the extension models of the loaded plugins.
     */
    EXTENSION_MODELS,
    /**
     * The extension models and the {@link ArtifactAst} of the deployable artifact.
     */
    ARTIFACT_AST,
    /**
     * The tooling operations of the {@link MuleToolingFramework}.
     */
    TOOLING,
    /**
     * The tooling operations and the execution of the {@link MuleExecutionFramework}.
     */
    EXECUTION
  }

  /**
   * Builds a {@link MuleFramework} from exactly one source: plugins, an application or a domain (as a project or
   * packaged), or a built instance to refresh.
   */
  interface Builder {

    /**
     * Sets what the built instance is meant for.
     */
    Builder usageMode(UsageMode usageMode);

    /**
     * Builds from a set of plugins, declared with the given configurer.
     */
    Builder fromPlugins(Consumer<FrameworkApplicationConfigurer> configurer);

    /**
     * Builds from the application project in the given folder.
     */
    Builder fromApplicationProject(Path applicationFolder);

    /**
     * Builds from the application project in the given folder, customized with the given configurer.
     */
    Builder fromApplicationProject(Path applicationFolder, Consumer<FrameworkApplicationConfigurer> configurer);

    /**
     * Builds from the given packaged application.
     */
    Builder fromPackagedApplication(Path packagedApplication);

    /**
     * Builds from the domain project in the given folder.
     */
    Builder fromDomainProject(Path domainFolder);

    /**
     * Builds from the domain project in the given folder, customized with the given configurer.
     */
    Builder fromDomainProject(Path domainFolder, Consumer<FrameworkDomainConfigurer> configurer);

    /**
     * Builds from the given packaged domain.
     */
    Builder fromPackagedDomain(Path packagedDomain);

    /**
     * Builds a new instance from the given built one, with the changes declared with the given configurer.
     */
    Builder refresh(MuleFramework muleFramework, Consumer<FrameworkRefreshConfigurer> configurer);

    /**
     * Customizes the services of the built instance.
     */
    Builder withServices(Consumer<ServiceConfigurer> configurer);

    /**
     * Sets the deployment properties of the deployable artifact.
     */
    Builder withDeploymentProperties(Map<String, String> deploymentProperties);

    /**
     * Sets the {@link MavenConfiguration} used to resolve the dependencies.
     */
    Builder withMavenConfiguration(MavenConfiguration mavenConfiguration);

    /**
     * Sets the {@link MetadataStorage} where the resolved metadata is kept.
     */
    Builder withMetadataStorage(MetadataStorage metadataStorage);

    /**
     * @return the built {@link MuleFramework}
     * @throws com.mulesoft.mule.framework.api.exception.FrameworkBuildException if it cannot be built
     */
    MuleFramework build();
  }
}
