/*
 * Represents a framework application assembled from plugins, where the artifact AST has to be
 * supplied instead of being parsed from configuration. Both AST-producing hooks are disabled, so
 * this class itself never yields an AST.
 */
package org.mule.framework.internal.builder.application;

import static java.util.Optional.empty;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;

public class FromPluginsFrameworkApplication extends DefaultFrameworkApplication {

  /**
   * Passes only the class loader, configuration-creation settings, working directory and DSL
   * validation flag. Every other constructor argument is an empty Optional or null.
   */
  public FromPluginsFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                         InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                         Optional<Path> workingDirectory,
                                         boolean dslValidations) {
    super(applicationClassLoader, empty(), configsCreationConfigurer, empty(),
          workingDirectory, dslValidations, null, empty(), null, null, null);
  }

  /**
   * Fails fast, so any path that reaches AST loading means no AST was provided.
   */
  @Override
  protected ArtifactAst loadAst(Set<ExtensionModel> extensionModels) {
    throw new IllegalStateException("No artifact AST can be created when creating the Mule Framework from plugins, it must be provided.");
  }

  /**
   * Unlike loadAst, this returns null instead of throwing, so its callers must cope with a null
   * AST.
   */
  @Override
  protected ArtifactAst createAst(ApplicationDescriptor applicationDescriptor, MuleContext muleContext,
                                           ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                           Set<ExtensionModel> extensionModels, Map<String, String> deploymentProperties)
      throws ConfigurationException {
    return null;
  }
}
