/*
 * Builds and holds a deployable artifact's parsed configuration model (an ArtifactAst), the
 * top-level config components filtered from it, and the configuration properties provider. There
 * are two setUp entry points. The one taking only extension models parses under the artifact class
 * loader with an empty-properties resolver. The MuleContext one reads deployment properties from
 * the descriptor, builds the AST together with the application's own extension model, prepares the
 * properties provider and registers simple top-level objects in the context registry. A
 * configurations-creation configurer, when given, can supply a prebuilt AST and supplies the
 * properties provider, while subclasses supply the XML parser through doCreateMuleXmlParser.
 */
package org.mule.framework.internal.builder.artifact;

import static java.lang.String.format;
import static java.lang.Thread.currentThread;
import static java.util.Collections.emptyMap;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.CONFIG;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.UNKNOWN;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.ast.api.util.MuleAstUtils.createComponentParameterizationFromComponentAst;
import static org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider.fromResolver;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.disposeIfNeeded;
import static org.mule.runtime.core.privileged.registry.LegacyRegistryUtils.registerObject;
import static org.mule.runtime.module.artifact.activation.api.ast.ArtifactAstUtils.parseAndBuildAppExtensionModel;

import com.google.common.collect.Maps;
import com.mulesoft.mule.framework.api.DeployableProjectModel;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.mule.framework.internal.DefaultDeployableProjectModel;
import org.mule.framework.internal.builder.configurations.InternalConfigurationsCreationConfigurer;
import org.mule.framework.internal.util.DependenciesUtils;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.exception.PropertyNotFoundException;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesHierarchyBuilder;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolver;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.privileged.registry.RegistrationException;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.dsl.api.xml.parser.ParsingPropertyResolver;
import org.mule.runtime.module.artifact.activation.api.ast.AstXmlParserSupplier;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Default implementation of the {@link FrameworkDeployableArtifact}.
 *
 * @param <AD> type of the descriptor of the deployable artifact.
 */
public abstract class DefaultFrameworkDeployableArtifact<AD extends DeployableArtifactDescriptor>
    implements FrameworkDeployableArtifact {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(DefaultFrameworkDeployableArtifact.class);

  /**
   * Adapts a configuration properties resolver into the resolver used while parsing XML.
   * resolveValue returns Object, so the result is cast to String.
   */
  private static final Function<ConfigurationPropertiesResolver, ParsingPropertyResolver> DEFAULT_PROPERTIES_RESOLVER =
      (configurationPropertiesResolver) -> (propertyKey) -> {
        try {
          return (String) configurationPropertiesResolver.resolveValue(propertyKey);
        } catch (PropertyNotFoundException pnfe) {
          // An unknown key resolves to the key text itself, so parsing carries on instead of
          // failing on a missing property.
          return propertyKey;
        }
      };

  private final MuleDeployableArtifactClassLoader deployableArtifactClassLoader;
  private final Optional<DeployableProjectModel> deployableProjectModel;
  private final InternalConfigurationsCreationConfigurer configsCreationConfigurer;
  /**
   * Must be a non-null Optional, though it may be empty.
   */
  private final Optional<Path> workingDirectory;
  /**
   * Passed negated wherever parsers take a "disable validations" flag, so false here turns XML
   * validations off.
   */
  private final boolean dslValidations;
  /**
   * Turns the properties resolver built at parse time into the parsing resolver; either the
   * caller's operator or DEFAULT_PROPERTIES_RESOLVER.
   */
  private final Function<ConfigurationPropertiesResolver, ParsingPropertyResolver> propertiesResolver;

  /**
   * Null unless given to the constructor; createAst(AD, ...) then builds it once and reuses it on
   * later calls.
   */
  private AstXmlParser muleXmlParser;
  private final Collection<ConfigResource> appConfigResources;
  /**
   * When non-null, these already-parsed documents are used instead of any config resources.
   */
  private final Map<String, Document> xmlConfigDocuments;
  /**
   * Null until one of the setUp methods has built it; it is never rebuilt once set.
   */
  private ArtifactAst artifactAst;
  /**
   * Only the top-level components whose type is CONFIG; null until setUp computes it.
   */
  private Collection<ComponentAst> configsAsts;
  /**
   * Assigned only by the MuleContext variant of setUp; released in dispose.
   */
  private ConfigurationPropertiesResolverProvider configurationProperties;

  private final MavenConfiguration mavenConfiguration;

  /**
   * Constructor for this class
   *
   * @param deployableArtifactClassLoader artifact classloader
   * @param deployableProjectModel        {@link DeployableProjectModel} for the artifact being built if it was created from a
   *                                      pom.xml, otherwise empty.
   * @param configsCreationConfigurer     configs creation configurer.
   * @param workingDirectory              Directory where resources will be stored when calling certain methods.
   */
  protected DefaultFrameworkDeployableArtifact(MuleDeployableArtifactClassLoader deployableArtifactClassLoader,
                                               Optional<org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel> deployableProjectModel,
                                               InternalConfigurationsCreationConfigurer configsCreationConfigurer,
                                               Optional<Path> workingDirectory,
                                               boolean dslValidations, UnaryOperator<String> propertiesResolver,
                                               Optional<AstXmlParser> astXmlParser,
                                               Collection<ConfigResource> configResources,
                                               Map<String, Document> xmlConfigDocuments,
                                               MavenConfiguration mavenConfiguration) {
    this.deployableArtifactClassLoader = deployableArtifactClassLoader;
    // Converts the runtime's project model into the framework's own model; an empty Optional stays
    // empty.
    this.deployableProjectModel = toFrameworkDeployableProjectModel(deployableProjectModel);
    this.configsCreationConfigurer = configsCreationConfigurer;
    this.workingDirectory = Objects.requireNonNull(workingDirectory);
    this.dslValidations = dslValidations;
    // A caller-supplied operator replaces the default entirely and never consults the
    // configuration properties resolver; null keeps the default behaviour.
    this.propertiesResolver = propertiesResolver != null ? getParsingPropertyResolver(propertiesResolver) : DEFAULT_PROPERTIES_RESOLVER;
    // An empty Optional leaves the field null so that createAst(AD, ...) builds the parser lazily.
    this.muleXmlParser = astXmlParser.orElse(null);
    this.appConfigResources = configResources;
    this.xmlConfigDocuments = xmlConfigDocuments;
    this.mavenConfiguration = mavenConfiguration;
  }

  /**
   * The returned function ignores its resolver argument; the method reference adapts the
   * UnaryOperator to the ParsingPropertyResolver shape.
   */
  private Function<ConfigurationPropertiesResolver, ParsingPropertyResolver> getParsingPropertyResolver(UnaryOperator<String> propertiesResolver) {
    return (configurationPropertiesResolver) -> propertiesResolver::apply;
  }

  /**
   * Rebuilds the model from the converted dependencies, the unchanged project structure and the
   * converted additional plugin dependencies.
   */
  private Optional<DeployableProjectModel> toFrameworkDeployableProjectModel(Optional<org.mule.runtime.module.artifact.activation.api.deployable.DeployableProjectModel> deployableProjectModel) {
    return deployableProjectModel
        .map(dpm -> new DefaultDeployableProjectModel(DependenciesUtils.muleToMavenDependencies(dpm.getDependencies()),
                                                      dpm.getProjectStructure(),
                                                      muleToMavenDependencies(dpm.getAdditionalPluginDependencies())));
  }

  /**
   * Collectors.toMap throws IllegalStateException if two runtime descriptors convert to equal
   * Maven descriptors, since duplicate keys are not merged.
   */
  private Map<org.mule.maven.pom.parser.api.model.BundleDescriptor, List<org.mule.maven.pom.parser.api.model.BundleDependency>> muleToMavenDependencies(Map<BundleDescriptor, List<BundleDependency>> muleAdditionalPluginDependencies) {
    return muleAdditionalPluginDependencies.entrySet().stream()
        .collect(Collectors.toMap(entry -> DependenciesUtils.muleToMavenDescriptor(entry.getKey()),
                                  entry -> DependenciesUtils.muleToMavenDependencies(entry.getValue())));
  }

  @Override
  public MavenConfiguration getMavenConfiguration() {
    return mavenConfiguration;
  }

  /**
   * Builds the AST and the config list only; it neither creates configurationProperties nor
   * registers top-level objects. Because the MuleContext setUp skips all work once an AST exists,
   * calling this one first means those steps never run.
   */
  @Override
  public void setUp(Set<ExtensionModel> extensionModels) {
    artifactAst = createAst(extensionModels);
    configsAsts = getConfigsAsts(artifactAst);
  }

  /**
   * Creates the {@link ArtifactAst} for this {@link FrameworkDeployableArtifact}.
   */
  protected final ArtifactAst createAst(Set<ExtensionModel> extensionModels) {
    // A prebuilt AST from the configurer short-circuits parsing and class loader switching.
    if (configsCreationConfigurer != null && configsCreationConfigurer.getArtifactAst() != null) {
      return configsCreationConfigurer.getArtifactAst();
    }

    // The caller's context class loader is saved and restored in finally, so the thread is left
    // unchanged even when parsing throws.
    ClassLoader tccl = currentThread().getContextClassLoader();
    try {
      // Lookups made through the thread context class loader during parsing resolve against the
      // artifact's classes and resources.
      currentThread().setContextClassLoader(deployableArtifactClassLoader);
      return loadAst(extensionModels);
    } finally {
      currentThread().setContextClassLoader(tccl);
    }
  }


  @Override
  public void setUp(MuleContext muleContext, ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory,
                    ExpressionLanguageMetadataService expressionLanguageMetadataService, Set<ExtensionModel> extensionModels)
      throws ConfigurationException, InitialisationException {
    // All work happens only on the first call that finds no AST; later calls return without
    // touching any state.
    if (artifactAst == null) {
      // The unchecked cast relies on the class loader's descriptor being of the subclass's
      // descriptor type AD.
      Map<String, String> deploymentProperties =
          getDeploymentPropertiesFromArtifact((AD) deployableArtifactClassLoader.getArtifactDescriptor());
      // A configurer's AST takes priority; without a configurer or its AST the model is parsed
      // below.
      artifactAst = configsCreationConfigurer != null ? configsCreationConfigurer.getArtifactAst() : null;
      if (artifactAst == null) {
        ClassLoader tccl = currentThread().getContextClassLoader();
        try {
          currentThread().setContextClassLoader(deployableArtifactClassLoader);
          // Unlike the other setUp, this parse sees the descriptor's deployment properties and
          // also builds the application's own extension model.
          artifactAst = createAst((AD) deployableArtifactClassLoader.getArtifactDescriptor(), muleContext,
                                  expressionLanguageMetadataService, extensionModels, deploymentProperties);
        } finally {
          currentThread().setContextClassLoader(tccl);
        }
      }

      if (configsCreationConfigurer != null) {
        // The configurer receives the AST, the context's execution class loader and the deployment
        // properties before its properties provider is read, so configure must run first.
        configsCreationConfigurer.configure(artifactAst, muleContext.getExecutionClassLoader(), deploymentProperties);
        configurationProperties = configsCreationConfigurer.getConfigurationProperties();
      } else {
        // Without a configurer, the provider knows only the deployment properties, and missing
        // keys do not fail.
        configurationProperties = createSimpleConfigurationProperties(deploymentProperties);
      }

      // Config extraction and registration run only when an AST was obtained.
      if (artifactAst != null) {
        configsAsts = getConfigsAsts(artifactAst);
        // Registers objects for the qualifying top-level components using the class loader from
        // getClassLoader().
        loadTopLevelElements(muleContext, extensionDesignTimeResolversFactory, artifactAst, getClassLoader());
      }
    }
  }

  /**
   * Loads an {@link ArtifactAst} from the XML config documents, if present, or from the config resources of the artifact.
   */
  protected ArtifactAst loadAst(Set<ExtensionModel> extensionModels) {
    // Repeated here because this protected method can be overridden or called directly, bypassing
    // createAst.
    if (configsCreationConfigurer != null && configsCreationConfigurer.getArtifactAst() != null) {
      return configsCreationConfigurer.getArtifactAst();
    }

    // Built from an empty deployment properties map, so with the default resolver every key comes
    // back unchanged.
    final ConfigurationPropertiesResolver propertyResolver =
        createSimpleConfigurationProperties(emptyMap()).getConfigurationPropertiesResolver();
    final ParsingPropertyResolver parsingPropertyResolver = propertiesResolver.apply(propertyResolver);

    // The preloaded DOM path always parses with validations disabled (true), regardless of
    // dslValidations.
    if (xmlConfigDocuments != null) {
      final AstXmlParser astXmlParser = doCreateMuleXmlParser(extensionModels, true, parsingPropertyResolver);
      // Each map entry becomes a name/document pair in the map's iteration order; the artifact id
      // names the resulting AST.
      return astXmlParser
          .parseDocument(deployableArtifactClassLoader.getArtifactDescriptor().getBundleDescriptor().getArtifactId(),
                         xmlConfigDocuments.entrySet().stream()
                             .map(e -> new Pair<>(e.getKey(), e.getValue()))
                             .collect(toList()));
    } else {
      // The resource path validates XML only when dslValidations is true.
      final AstXmlParser astXmlParser = doCreateMuleXmlParser(extensionModels, !dslValidations, parsingPropertyResolver);
      return astXmlParser.parse(deployableArtifactClassLoader.getArtifactDescriptor().getBundleDescriptor().getArtifactId(),
                                getConfigResources());
    }
  }

  /**
   * An explicit resource collection given to the constructor wins; otherwise the descriptor's
   * config file names are resolved through the artifact class loader.
   */
  private ConfigResource[] getConfigResources() {
    if (appConfigResources != null) {
      return appConfigResources.stream().toArray(ConfigResource[]::new);
    } else {
      Set<String> configResources =
          ((DeployableArtifactDescriptor) deployableArtifactClassLoader.getArtifactDescriptor()).getConfigResources();
      return configResources.stream().map(configResource -> {
        try {
          return new ConfigResource(configResource, deployableArtifactClassLoader.getResource(configResource));
        } catch (IOException e) {
          // An IOException while opening any listed file aborts the whole parse with an
          // IllegalStateException that names that file.
          throw new IllegalStateException(format("Cannot load config file '%s'.",
                                                 configResource),
                                          e);
        }
      }).toArray(ConfigResource[]::new);
    }

  }

  /**
   * Creates the instance of the {@link AstXmlParser} to be used on parsing operations. If required properties are needed, they
   * are resolved when this method is called.
   * <p>
   *
   * @param extensions            models for initialize the {@link AstXmlParser}, including extensions of the artifact itself and
   *                              it's dependencies.
   * @param deploymentProperties  the properties to be used during the XML parsing.
   * @param disableXmlValidations if {@code true}, no XML validations are performed. If {@code false}, XML validations are
   *                              performed.
   * @return The {@link AstXmlParser}.
   */
  private AstXmlParser createMuleXmlParser(final Set<ExtensionModel> extensions,
                                           final Map<String, String> deploymentProperties,
                                           final boolean disableXmlValidations) {
    // Same construction as in loadAst, but the properties resolver is fed the supplied deployment
    // properties instead of an empty map.
    final ConfigurationPropertiesResolver propertyResolver =
        createSimpleConfigurationProperties(deploymentProperties).getConfigurationPropertiesResolver();
    return doCreateMuleXmlParser(extensions, disableXmlValidations, propertiesResolver.apply(propertyResolver));
  }

  /**
   * Creates the {@link ArtifactAst} from the XML config documents, if present, or from the config resources of the artifact,
   * building the extension model of the application.
   */
  protected ArtifactAst createAst(AD artifactDescriptor, MuleContext muleContext,
                                  ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                  Set<ExtensionModel> extensionModels, Map<String, String> deploymentProperties)
      throws ConfigurationException {
    // A parser given to the constructor is used as it is; otherwise one is built here and cached
    // in the field.
    if (muleXmlParser == null) {
      this.muleXmlParser = createMuleXmlParser(extensionModels, deploymentProperties, !dslValidations);
    }

    // The supplier ignores both of its arguments, so every parse below uses the cached parser,
    // whatever extensions and validation flag it was built with.
    AstXmlParserSupplier parserSupplier = (exts, disableValidations) -> muleXmlParser;
    if (xmlConfigDocuments != null) {
      // On the DOM documents path the result is returned without the extension-model presence
      // check.
      return parseAndBuildAppExtensionModel(artifactDescriptor.getBundleDescriptor().getArtifactId(), xmlConfigDocuments,
                                            parserSupplier, extensionModels, !dslValidations,
                                            muleContext.getExecutionClassLoader(), muleContext.getConfiguration(),
                                            expressionLanguageMetadataService);
    } else {
      final ArtifactAst artifactAst = parseAndBuildAppExtensionModel(artifactDescriptor.getBundleDescriptor().getArtifactId(),
                                                                     getConfigResources(), parserSupplier, extensionModels,
                                                                     !dslValidations,
                                                                     muleContext.getExecutionClassLoader(),
                                                                     muleContext.getConfiguration(),
                                                                     expressionLanguageMetadataService);

      // Only the resource path checks that every top-level component resolved an extension model.
      validateComponentsExtensionsPresent(artifactAst);
      return artifactAst;
    }
  }

  /**
   * Throws a {@link FrameworkBuildException} if any top-level component has no extension model resolved.
   */
  private void validateComponentsExtensionsPresent(ArtifactAst artifactAst) {
    // The first component without a model aborts the build; its message uses the component's
    // string form.
    artifactAst.topLevelComponents().forEach(componentAst -> {
      if (componentAst.getExtensionModel() == null) {
        throw new FrameworkBuildException(String
            .format("Extension model not present for component '%s', a dependency might be missing", componentAst));
      }
    });
  }

  /**
   * Creates the {@link AstXmlParser} used to parse the XML files into an {@link ArtifactAst}.
   *
   * @param disableValidations if {@code true}, no XML validations are performed. If {@code false}, XML validations are performed.
   * @return The parser of XML files
   */
  protected abstract AstXmlParser doCreateMuleXmlParser(final Set<ExtensionModel> extensions, final boolean disableValidations,
                                                        final ParsingPropertyResolver parsingPropertyResolver);

  /**
   * Filters the {@link ComponentAst} that correspond to configs.
   */
  private List<ComponentAst> getConfigsAsts(ArtifactAst artifactAst) {
    // Nested components are not included, only top-level ones typed CONFIG.
    return artifactAst
        .topLevelComponentsStream()
        .filter(tlc -> tlc.getComponentType().equals(CONFIG))
        .collect(toList());
  }

  /**
   * Creates an instance of {@link ConfigurationPropertiesResolverProvider} using only the
   * {@code deploymentProperties}.
   */
  protected ConfigurationPropertiesResolverProvider createSimpleConfigurationProperties(Map<String, String> deploymentProperties) {
    // withoutFailuresIfPropertyNotPresent makes unresolved keys non-fatal, which the default
    // parsing resolver relies on.
    return fromResolver(new ConfigurationPropertiesHierarchyBuilder()
        .withDeploymentProperties(deploymentProperties)
        .withoutFailuresIfPropertyNotPresent()
        .build());
  }

  /**
   * Extracts from the artifact descriptor the deployment properties.
   */
  protected Map<String, String> getDeploymentPropertiesFromArtifact(AD artifactDescriptor) {
    // Properties are converted with Guava's Maps.fromProperties; a descriptor without deployment
    // properties yields an empty map.
    return artifactDescriptor.getDeploymentProperties().<Map<String, String>>map(dp -> Maps.fromProperties(dp))
        .orElse(emptyMap());
  }

  @Override
  public AstXmlParser getMuleXmlParser() {
    return muleXmlParser;
  }

  @Override
  public ConfigurationPropertiesResolverProvider getConfigurationProperties() {
    return configurationProperties;
  }

  @Override
  public boolean isCreateConfigurations() {
    // True exactly when a configurer was supplied to the constructor.
    return configsCreationConfigurer != null;
  }

  protected InternalConfigurationsCreationConfigurer getConfigsCreationConfigurer() {
    return configsCreationConfigurer;
  }

  @Override
  public Optional<DeployableProjectModel> getDeployableProjectModel() {
    return deployableProjectModel;
  }

  @Override
  public ArtifactAst getArtifactAst() {
    return artifactAst;
  }

  @Override
  public Optional<Collection<ComponentAst>> getConfigurationsAsts() {
    // Empty until a setUp has computed the list.
    return ofNullable(configsAsts);
  }

  @Override
  public Optional<Path> getWorkingDirectory() {
    return workingDirectory;
  }

  @Override
  public void dispose() {
    // The properties provider is disposed if it supports disposal, then the artifact class loader;
    // configurationProperties is null if the MuleContext setUp never assigned it.
    disposeIfNeeded(configurationProperties, LOGGER);
    deployableArtifactClassLoader.dispose();
  }

  private void loadTopLevelElements(MuleContext muleContext,
                                    ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory,
                                    ArtifactAst ast,
                                    MuleDeployableArtifactClassLoader classLoader) {
    // Keeps top-level components of UNKNOWN type that have an id and whose type is annotated as
    // instantiable with a default constructor.
    ast.topLevelComponentsStream()
        .filter(componentAst -> componentAst.getComponentType().equals(UNKNOWN))
        .filter(componentAst -> componentAst.getComponentId().isPresent())
        .filter(componentAst -> isInstantiableWithDefaultConstructorComponent(componentAst.getType()))
        .forEach(componentAst -> {
          final String id;
          final String className;

          // The get() cannot fail here because the last filter already required the
          // ClassInformationAnnotation.
          className = componentAst.getType().getAnnotation(ClassInformationAnnotation.class)
              .map(ClassInformationAnnotation::getClassname).get();

          // Present for every component reaching this point, as guaranteed by the id filter.
          id = componentAst.getComponentId().get();

          final Object impl;
          try {
            final ComponentParameterization<ParameterizedModel> parameterization =
                createComponentParameterizationFromComponentAst(componentAst);
            final Class<?> componentClass = classLoader.loadClass(className);
            // Always equals id here, since the filter kept only components with an id.
            final String componentName = componentAst.getComponentId().orElse("unknown");
            // The design-time factory builds the instance from the component's parameterization,
            // its name and the class loaded from the artifact class loader.
            impl = extensionDesignTimeResolversFactory.createTopLevelComponent(parameterization, componentName, componentClass);
          } catch (Exception e) {
            // Any failure while building one component is logged and only that component is
            // skipped; return leaves this lambda call, not the loop.
            LOGGER.atWarn()
                .setCause(e)
                .log("Top Level Element of id '{}' of type '{}' could not be created", id, className);
            return;
          }

          try {
            // Registration failures, unlike creation failures, stop the loop, so later components
            // are not registered.
            registerObject(muleContext, id, impl);
          } catch (RegistrationException e) {
            throw new MuleRuntimeException(createStaticMessage("Could not add top-level object '%s' to the registry", id), e);
          }
        });
  }

  /**
   * A null type or a type without the class-information annotation yields false.
   */
  private static boolean isInstantiableWithDefaultConstructorComponent(MetadataType type) {
    return type != null && type.getAnnotation(ClassInformationAnnotation.class)
        .map(annotation -> annotation.isInstantiable() && annotation.hasDefaultConstructor()).orElse(false);
  }

}
