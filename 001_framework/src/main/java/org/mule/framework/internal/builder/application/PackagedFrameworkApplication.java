/*
 * Supplies an application's configuration AST from a packaged artifact, asking the wrapper for a
 * pre-generated serialized AST first and falling back to the superclass's own parsing only when
 * the wrapper returns empty. Both loadAst and createAst follow this pattern and pass the same
 * forceConfigsParse flag to the wrapper, so the two entry points make the same choice. The wrapper
 * is owned by this instance and is released in dispose after the superclass has been disposed.
 */
package org.mule.framework.internal.builder.application;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Implementation for {@code FrameworkApplication} that is created from a packaged application, which can contain a pre-generated
 * serialized AST or not.
 */
public class PackagedFrameworkApplication extends DefaultFrameworkApplication {

  private static final Logger LOGGER = LoggerFactory.getLogger(PackagedFrameworkApplication.class);

  /**
   * Wrapper for the pre-generated serialized AST of the artifact.
   */
  private final PackagedApplicationWrapper packagedApplicationWrapper;
  /**
   * Passed unchanged to every loadSerializedAst call. Its effect on whether a serialized AST is
   * returned is decided inside the wrapper, not here.
   */
  private final boolean forceConfigsParse;

  public PackagedFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                      Optional<DeployableProjectModel> deployableProjectModel,
                                      InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                      Optional<FrameworkDomain> domain,
                                      Optional<Path> workingDirectory,
                                      boolean dslValidations,
                                      UnaryOperator<String> propertiesResolver,
                                      Collection<ConfigResource> appConfigResources,
                                      Map<String, Document> appXmlConfigDocuments,
                                      PackagedApplicationWrapper packagedApplicationWrapper,
                                      boolean forceConfigsParse) {
    // Two of the superclass arguments are fixed here, as Optional.empty() and null, rather than
    // taken from the caller. Every packaged application is built with those values regardless of
    // what the caller holds.
    super(applicationClassLoader, deployableProjectModel, configsCreationConfigurer, domain, workingDirectory, dslValidations,
          propertiesResolver, Optional.empty(), appConfigResources, appXmlConfigDocuments, null);
    this.packagedApplicationWrapper = packagedApplicationWrapper;
    this.forceConfigsParse = forceConfigsParse;
  }

  @Override
  protected ArtifactAst loadAst(Set<ExtensionModel> extensionModels) {
    // orElseGet defers super.loadAst, so the superclass parse runs only when the wrapper yields no
    // AST. With orElse the parse would run every time, and its result would be thrown away
    // whenever a serialized AST exists.
    return packagedApplicationWrapper.loadSerializedAst(extensionModels, forceConfigsParse).orElseGet((() -> super.loadAst(
                                                                                                                             extensionModels)));
  }

  @Override
  protected ArtifactAst createAst(ApplicationDescriptor applicationDescriptor, MuleContext muleContext,
                                  ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                  Set<ExtensionModel> extensionModels,
                                  Map<String, String> deploymentProperties)
      throws ConfigurationException {

    // Nothing is cached between calls, so each call here and in loadAst asks the wrapper again.
    // The superclass createAst, with its descriptor, context and deployment properties, is used
    // only when the wrapper returns empty.
    final Optional<ArtifactAst> serializedAst =
        packagedApplicationWrapper.loadSerializedAst(extensionModels, forceConfigsParse);
    if (serializedAst.isPresent()) {
      return serializedAst.get();
    } else {
      return super.createAst(applicationDescriptor, muleContext, expressionLanguageMetadataService, extensionModels,
                             deploymentProperties);
    }
  }

  @Override
  public void dispose() {
    // The superclass is disposed first and the wrapper last. The wrapper stays available during
    // the superclass's disposal.
    super.dispose();
    packagedApplicationWrapper.dispose();
  }
}
