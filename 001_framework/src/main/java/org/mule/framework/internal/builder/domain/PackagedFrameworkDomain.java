/*
 * A domain that tries to use an AST from the packaged wrapper before parsing its configuration
 * files. Both AST entry points first ask the wrapper for a serialized AST. They fall back to the
 * parent's parsing only when the wrapper returns nothing. The domain is built without extra
 * properties, and disposing it releases the parent's resources first and then the wrapper.
 */
package org.mule.framework.internal.builder.domain;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PackagedFrameworkDomain extends DefaultFrameworkDomain {

  private static final Logger LOGGER = LoggerFactory.getLogger(PackagedFrameworkDomain.class);

  /**
   * Supplies the serialized AST for both AST methods and is disposed together with this domain.
   */
  private final PackagedDomainWrapper packagedDomainWrapper;
  /**
   * Passed unchanged to every loadSerializedAst call; the wrapper decides what it means.
   */
  private final boolean forceConfigsParse;

  public PackagedFrameworkDomain(MuleDeployableArtifactClassLoader domainClassLoader,
                                 Optional<DeployableProjectModel> deployableProjectModel,
                                 InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                 Optional<Path> workingDirectory,
                                 boolean dslValidations,
                                 UnaryOperator<String> propertiesResolver,
                                 Collection<ConfigResource> domainConfigResources,
                                 Map<String, Document> domainXmlConfigDocuments,
                                 PackagedDomainWrapper packagedDomainWrapper,
                                 boolean forceConfigsParse) {
    // An empty Optional and a null are passed for two of the parent's arguments, so this domain
    // never supplies values for them.
    super(domainClassLoader,
          deployableProjectModel,
          configsCreationConfigurer,
          workingDirectory,
          dslValidations,
          propertiesResolver,
          Optional.empty(),
          domainConfigResources,
          domainXmlConfigDocuments,
          null);
    this.packagedDomainWrapper = packagedDomainWrapper;
    this.forceConfigsParse = forceConfigsParse;
  }

  @Override
  protected ArtifactAst loadAst(Set<ExtensionModel> extensionModels) {
    // orElseGet runs the parent's parse only when the wrapper returns an empty result, so a
    // serialized AST avoids parsing entirely.
    return packagedDomainWrapper.loadSerializedAst(extensionModels, forceConfigsParse)
        .orElseGet(() -> super.loadAst(extensionModels));
  }

  @Override
  protected ArtifactAst createAst(DomainDescriptor domainDescriptor, MuleContext muleContext,
                                  ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                  Set<ExtensionModel> extensionModels,
                                  Map<String, String> deploymentProperties)
      throws ConfigurationException {

    // The wrapper is asked again here rather than reusing a result from loadAst; nothing is cached
    // in this class.
    Optional<ArtifactAst> serializedAst = packagedDomainWrapper.loadSerializedAst(extensionModels, forceConfigsParse);

    if (serializedAst.isPresent()) {
      return serializedAst.get();
    }

    // Reached only when the wrapper had no AST; the parent then builds it from the descriptor,
    // context and deployment properties.
    return super.createAst(domainDescriptor, muleContext, expressionLanguageMetadataService, extensionModels, deploymentProperties);
  }

  @Override
  public void dispose() {
    // The parent is disposed before the wrapper, so the wrapper stays available while the domain
    // shuts down.
    super.dispose();
    packagedDomainWrapper.dispose();
  }
}
