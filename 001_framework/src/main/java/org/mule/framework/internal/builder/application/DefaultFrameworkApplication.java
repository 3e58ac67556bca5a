/*
 * Represents an application artifact that may sit on top of a domain. Construction passes most
 * state to the deployable-artifact superclass and keeps the class loader and the optional domain
 * locally. The domain, when present, supplies the parent AST for XML parsing and its configuration
 * ASTs, which are merged with the application's own. The execution class loader is taken as the
 * parent of the application class loader.
 */
package org.mule.framework.internal.builder.application;

import static java.util.Collections.emptySet;
import static org.mule.runtime.ast.api.util.MuleAstUtils.emptyArtifact;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.mule.framework.internal.builder.artifact.DefaultFrameworkDeployableArtifact;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ArtifactType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.dsl.api.xml.parser.ParsingPropertyResolver;
import org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ApplicationDescriptor;
import org.w3c.dom.Document;

public class DefaultFrameworkApplication
    extends DefaultFrameworkDeployableArtifact<ApplicationDescriptor>
    implements FrameworkApplication {

  /**
   * Also given to the superclass; kept here so getClassLoader and getExecutionClassLoader can
   * return it and its parent.
   */
  private final MuleDeployableArtifactClassLoader applicationClassLoader;
  /**
   * Empty when the application has no domain. In that case parsing uses an empty parent artifact
   * and only the application's configurations are reported.
   */
  private final Optional<FrameworkDomain> domain;

  public DefaultFrameworkApplication(MuleDeployableArtifactClassLoader applicationClassLoader,
                                     Optional<DeployableProjectModel> deployableProjectModel,
                                     InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                     Optional<FrameworkDomain> domain,
                                     Optional<Path> workingDirectory,
                                     boolean dslValidations,
                                     UnaryOperator<String> propertiesResolver,
                                     Optional<AstXmlParser> astXmlParser,
                                     Collection<ConfigResource> appConfigResources,
                                     Map<String, Document> appXmlConfigDocuments,
                                     MavenConfiguration mavenConfiguration) {
    super(applicationClassLoader, deployableProjectModel, configsCreationConfigurer, workingDirectory, dslValidations,
          propertiesResolver, astXmlParser, appConfigResources,
          appXmlConfigDocuments, mavenConfiguration);

    this.applicationClassLoader = applicationClassLoader;
    this.domain = domain;
  }

  @Override
  public MuleDeployableArtifactClassLoader getClassLoader() {
    return applicationClassLoader;
  }

  @Override
  public MuleDeployableArtifactClassLoader getExecutionClassLoader() {
    // The cast throws ClassCastException if the parent loader is not a
    // MuleDeployableArtifactClassLoader.
    return (MuleDeployableArtifactClassLoader) applicationClassLoader.getParent();
  }

  @Override
  protected AstXmlParser doCreateMuleXmlParser(Set<ExtensionModel> extensions,
                                               boolean disableXmlValidations,
                                               ParsingPropertyResolver propertyResolver) {
    // The domain's AST, if any, is the parent artifact of the application
    AstXmlParser.Builder builder = AstXmlParser.builder()
        .withPropertyResolver(propertyResolver)
        .withExtensionModels(extensions)
        .withArtifactType(ArtifactType.APPLICATION)
        .withParentArtifact(domain.map(d -> d.getArtifactAst()).orElse(emptyArtifact()));
    // The flag turns off only schema validation; the property resolver, extensions and parent
    // artifact still apply.
    if (disableXmlValidations) {
      builder.withSchemaValidationsDisabled();
    }
    return builder.build();
  }

  @Override
  public Optional<Collection<ComponentAst>> getConfigurationsAsts() {
    // Becomes an empty set when there is no domain or the domain reports no configurations.
    Collection<ComponentAst> domainConfigs = domain.flatMap(FrameworkDeployableArtifact::getConfigurationsAsts)
        .orElse(emptySet());

    // A HashSet keeps a component found in both domain and application only once, by equals, and
    // does not keep any order.
    Set<ComponentAst> configs = new HashSet<>();
    configs.addAll(domainConfigs);
    super.getConfigurationsAsts().ifPresent(configs::addAll);
    // The result is always present, even when both sources are empty, whereas the superclass's own
    // result may be empty.
    return Optional.of(configs);
  }

  @Override
  public org.mule.runtime.api.artifact.ArtifactType getArtifactType() {
    // Converts the AST artifact type into the runtime API artifact type that this method must
    // return.
    return ArtifactType.APPLICATION.getActualType();
  }
}
