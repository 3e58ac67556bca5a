/*
 * Domain artifact returned by the configurers: it keeps the domain class loader alongside the
 * generic deployable artifact state and specializes that state for the DOMAIN artifact type. Its
 * class loader is the one built for the domain, while its execution class loader is that loader's
 * parent. Each XML parser it creates is bound to the DOMAIN type and receives the given extension
 * models and property resolver, with schema validation optionally turned off.
 */
package org.mule.framework.internal.builder.domain;

import static org.mule.runtime.ast.api.ArtifactType.DOMAIN;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.artifact.DefaultFrameworkDeployableArtifact;
import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.dsl.api.xml.parser.ParsingPropertyResolver;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.DomainDescriptor;
import org.w3c.dom.Document;

public class DefaultFrameworkDomain extends DefaultFrameworkDeployableArtifact<DomainDescriptor> implements FrameworkDomain {

  /**
   * Kept here as well as being passed to super, so both class loader getters can return the
   * concrete MuleDeployableArtifactClassLoader type.
   */
  private final MuleDeployableArtifactClassLoader domainClassLoader;

  public DefaultFrameworkDomain(MuleDeployableArtifactClassLoader domainClassLoader,
                                Optional<DeployableProjectModel> deployableProjectModel,
                                InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                Optional<Path> workingDirectory,
                                boolean dslValidations,
                                UnaryOperator<String> propertiesResolver,
                                Optional<AstXmlParser> astXmlParser,
                                Collection<ConfigResource> domainConfigResources,
                                Map<String, Document> domainXmlConfigDocuments,
                                MavenConfiguration mavenConfiguration) {
    super(domainClassLoader, deployableProjectModel, configsCreationConfigurer, workingDirectory,
          dslValidations, propertiesResolver, astXmlParser, domainConfigResources, domainXmlConfigDocuments,
          mavenConfiguration);
    this.domainClassLoader = domainClassLoader;
  }

  @Override
  public MuleDeployableArtifactClassLoader getClassLoader() {
    return domainClassLoader;
  }

  /**
   * The parent is cast without a check, so a parent of another type fails with ClassCastException.
   */
  @Override
  public MuleDeployableArtifactClassLoader getExecutionClassLoader() {
    return (MuleDeployableArtifactClassLoader) domainClassLoader.getParent();
  }

  /**
   * Builds a new parser on each call; schema validation is disabled only when the flag is true,
   * otherwise the builder's default applies.
   */
  @Override
  protected AstXmlParser doCreateMuleXmlParser(Set<ExtensionModel> extensions, boolean disableXmlValidations,
                                               ParsingPropertyResolver propertyResolver) {
    final AstXmlParser.Builder builder = AstXmlParser.builder().withPropertyResolver(propertyResolver)
        .withExtensionModels(extensions).withArtifactType(DOMAIN);
    if (disableXmlValidations) {
      builder.withSchemaValidationsDisabled();
    }
    return builder.build();
  }

  /**
   * Converts the AST artifact type to the runtime API type through getActualType.
   */
  @Override
  public org.mule.runtime.api.artifact.ArtifactType getArtifactType() {
    return DOMAIN.getActualType();
  }
}
