/*
 * Collects the settings of a MuleFramework through one-shot setters and turns them into a
 * framework in build(). Exactly one source is recorded as a deferred Runnable, which runs the
 * user's configurer only at build time. The application, domain or refresh path then configures a
 * FrameworkDeployableArtifact and, depending on the usage mode, returns a light extension-model or
 * static-analysis framework, or starts services, a MuleContext and a tooling or execution
 * framework. Each resource created along the way is pushed onto a stack so a failed build can
 * release it in reverse order, while refresh reuses the base framework's context, registry and
 * services.
 */
package org.mule.framework.internal.builder;

import static org.mule.runtime.core.privileged.registry.LegacyRegistryUtils.lookupObject;
import static org.mule.runtime.module.artifact.activation.api.extension.discovery.ExtensionModelDiscoverer.defaultExtensionModelDiscoverer;
import static org.mule.runtime.module.service.api.artifact.ServiceClassLoaderFactoryProvider.serviceClassLoaderFactory;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.ServiceConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkRefreshConfigurer;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.mule.framework.internal.DietMuleFramework;
import org.mule.framework.internal.DietMuleFrameworkConfigurations;
import org.mule.framework.internal.DietMuleFrameworkStaticAnalysis;
import org.mule.framework.internal.DietMuleFrameworkTooling;
import org.mule.framework.internal.DietMuleFrameworkWithExtensionModels;
import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.builder.application.FrameworkApplicationFromPackagedProjectConfigurer;
import org.mule.framework.internal.builder.application.FrameworkApplicationFromPluginsConfigurer;
import org.mule.framework.internal.builder.application.FrameworkApplicationFromProjectSourcesConfigurer;
import org.mule.framework.internal.builder.application.FrameworkApplicationRefreshConfigurer;
import org.mule.framework.internal.builder.application.InternalFrameworkApplicationConfigurer;
import org.mule.framework.internal.builder.artifact.DefaultFrameworkRefreshConfigurer;
import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.framework.internal.builder.configurations.ConfigurationsRefreshHandler;
import org.mule.framework.internal.builder.domain.FrameworkDomain;
import org.mule.framework.internal.builder.domain.FrameworkDomainFromPackagedProjectConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomainFromProjectSourcesConfigurer;
import org.mule.framework.internal.builder.domain.FrameworkDomainRefreshConfigurer;
import org.mule.framework.internal.builder.domain.InternalFrameworkDomainConfigurer;
import org.mule.framework.internal.builder.service.MuleFrameworkServiceConfigurerBuilder;
import org.mule.framework.internal.context.MuleFrameworkContextFactory;
import org.mule.framework.internal.tooling.type.resolution.NullMetadataStorage;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;
import org.mule.runtime.module.artifact.activation.api.extension.discovery.ExtensionModelDiscoverer;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.service.api.manager.ServiceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the {@link MuleFramework} for the configured source and usage mode.
 */
public class DietMuleFrameworkBuilder implements MuleFramework.Builder {

  private static final Logger LOGGER = LoggerFactory.getLogger(DietMuleFrameworkBuilder.class);

  /**
   * Handed, with the Mule version and the service URLs, to the service configurer builder; only
   * the tooling and execution paths of a new build use them.
   */
  private final ArtifactClassLoader containerClassLoader;
  private final ArtifactClassLoaderResolver classLoaderResolver;
  private final MuleVersion muleVersion;
  private final List<URL> muleServices;
  /**
   * Injected at construction and used as is unless a Maven configuration is set; build() never
   * disposes it, because the builder does not own it.
   */
  private final DependencyResolver dependencyResolver;

  /**
   * Stays null until set. build() requires it for application and domain sources, but refresh
   * ignores it and keeps the kind of the base framework.
   */
  private MuleFramework.UsageMode usageMode;
  /**
   * At most one of applicationConfigurer, domainConfigurer and baseFramework is ever set, because
   * every source setter calls assertNoSource first; doBuild takes the domain path whenever
   * applicationConfigurer is null.
   */
  private InternalFrameworkApplicationConfigurer applicationConfigurer;
  private InternalFrameworkDomainConfigurer domainConfigurer;
  private DietMuleFrameworkTooling baseFramework;
  private DefaultFrameworkRefreshConfigurer refreshConfigurer;
  /**
   * Deferred call of the user's source configurer. Being non-null marks that a source was chosen,
   * and running it inside build() means configurer errors are wrapped in FrameworkBuildException.
   */
  private Runnable sourceConfiguration;
  private Consumer<ServiceConfigurer> serviceConfigurer;
  private Map<String, String> deploymentProperties;
  private MavenConfiguration mavenConfiguration;
  /**
   * When null, a new build uses a NullMetadataStorage and a refresh shares the base framework's
   * storage.
   */
  private MetadataStorage metadataStorage;

  public DietMuleFrameworkBuilder(ArtifactClassLoader containerClassLoader,
                                  ArtifactClassLoaderResolver classLoaderResolver,
                                  MuleVersion muleVersion,
                                  List<URL> muleServices,
                                  DependencyResolver dependencyResolver) {
    this.containerClassLoader = containerClassLoader;
    this.classLoaderResolver = classLoaderResolver;
    this.muleVersion = muleVersion;
    this.muleServices = muleServices;
    this.dependencyResolver = dependencyResolver;
  }

  /**
   * Every setter here is one-shot: once a non-null value is set, a second call throws
   * IllegalStateException even with the same value. Passing null leaves the field unset, so a
   * later call is still accepted.
   */
  @Override
  public MuleFramework.Builder usageMode(MuleFramework.UsageMode usageMode) {
    if (this.usageMode != null) {
      throw new IllegalStateException("'usageMode' is already set");
    }
    this.usageMode = usageMode;
    return this;
  }

  @Override
  public MuleFramework.Builder fromPlugins(Consumer<FrameworkApplicationConfigurer> configurer) {
    return fromApplication(new FrameworkApplicationFromPluginsConfigurer(), configurer);
  }

  @Override
  public MuleFramework.Builder fromApplicationProject(Path applicationPath) {
    // Delegates with a no-op configurer, so the project is used as found.
    return fromApplicationProject(applicationPath, configurer -> {
    });
  }

  @Override
  public MuleFramework.Builder fromApplicationProject(Path applicationPath,
                                                      Consumer<FrameworkApplicationConfigurer> configurer) {
    return fromApplication(new FrameworkApplicationFromProjectSourcesConfigurer(applicationPath), configurer);
  }

  @Override
  public MuleFramework.Builder fromPackagedApplication(Path packagedApplicationPath) {
    // Packaged applications take no user configurer, so a no-op one is deferred in its place.
    return fromApplication(new FrameworkApplicationFromPackagedProjectConfigurer(packagedApplicationPath, false),
                           configurer -> {
                           });
  }

  @Override
  public MuleFramework.Builder fromDomainProject(Path domainPath) {
    return fromDomainProject(domainPath, configurer -> {
    });
  }

  @Override
  public MuleFramework.Builder fromDomainProject(Path domainPath, Consumer<FrameworkDomainConfigurer> configurer) {
    return fromDomain(new FrameworkDomainFromProjectSourcesConfigurer(domainPath), configurer);
  }

  @Override
  public MuleFramework.Builder fromPackagedDomain(Path packagedDomainPath) {
    return fromDomain(new FrameworkDomainFromPackagedProjectConfigurer(packagedDomainPath, false), configurer -> {
    });
  }

  /**
   * Only DietMuleFrameworkTooling and its subtype DietMuleFramework can be refreshed, because
   * doRefresh reuses their context, registry and services. This type check runs before
   * assertNoSource, so a wrong base type is reported first even when a source is already set.
   */
  @Override
  public MuleFramework.Builder refresh(MuleFramework baseFramework, Consumer<FrameworkRefreshConfigurer> configurer) {
    if (!(baseFramework instanceof DietMuleFrameworkTooling)) {
      throw new IllegalArgumentException("Only a tooling or execution Mule Framework can be refreshed");
    }
    assertNoSource();
    DefaultFrameworkRefreshConfigurer refreshConfigurer = new DefaultFrameworkRefreshConfigurer();
    this.baseFramework = (DietMuleFrameworkTooling) baseFramework;
    this.refreshConfigurer = refreshConfigurer;
    // The refresh configurer is created now but is only filled when build() runs this deferred
    // call.
    this.sourceConfiguration = () -> configurer.accept(refreshConfigurer);
    return this;
  }

  @Override
  public MuleFramework.Builder withServices(Consumer<ServiceConfigurer> serviceConfigurer) {
    if (this.serviceConfigurer != null) {
      throw new IllegalStateException("'serviceConfigurer' is already set");
    }
    this.serviceConfigurer = serviceConfigurer;
    return this;
  }

  @Override
  public MuleFramework.Builder withDeploymentProperties(Map<String, String> deploymentProperties) {
    if (this.deploymentProperties != null) {
      throw new IllegalStateException("'deploymentProperties' is already set");
    }
    this.deploymentProperties = deploymentProperties;
    return this;
  }

  @Override
  public MuleFramework.Builder withMavenConfiguration(MavenConfiguration mavenConfiguration) {
    if (this.mavenConfiguration != null) {
      throw new IllegalStateException("'mavenConfiguration' is already set");
    }
    this.mavenConfiguration = mavenConfiguration;
    return this;
  }

  @Override
  public MuleFramework.Builder withMetadataStorage(MetadataStorage metadataStorage) {
    if (this.metadataStorage != null) {
      throw new IllegalStateException("'metadataStorage' is already set");
    }
    this.metadataStorage = metadataStorage;
    return this;
  }

  /**
   * Shared by fromPlugins and both application sources: the concrete configurer is stored now,
   * while the user's customization of it is deferred to build().
   */
  private MuleFramework.Builder fromApplication(InternalFrameworkApplicationConfigurer applicationConfigurer,
                                                Consumer<FrameworkApplicationConfigurer> configurer) {
    assertNoSource();
    this.applicationConfigurer = applicationConfigurer;
    this.sourceConfiguration = () -> configurer.accept(applicationConfigurer);
    return this;
  }

  private MuleFramework.Builder fromDomain(InternalFrameworkDomainConfigurer domainConfigurer,
                                           Consumer<FrameworkDomainConfigurer> configurer) {
    assertNoSource();
    this.domainConfigurer = domainConfigurer;
    this.sourceConfiguration = () -> configurer.accept(domainConfigurer);
    return this;
  }

  /**
   * Enforces the single-source rule, keyed on sourceConfiguration because every source method sets
   * it.
   */
  private void assertNoSource() {
    if (sourceConfiguration != null) {
      throw new IllegalStateException("The source of the Mule Framework is already set");
    }
  }

  /**
   * Runs the deferred configurer first, then refreshes if a base framework was given, and
   * otherwise requires a usage mode and builds. Every exception, including the
   * IllegalStateExceptions for a missing source or mode, is rethrown as FrameworkBuildException
   * after the resources already created have been closed.
   */
  @Override
  public MuleFramework build() {
    // Lazy, so a resolver (possibly a new Maven client) is only made if some step calls get().
    LazyValue<DependencyResolver> resolver = new LazyValue<>(this::createDependencyResolver);
    // Stack of cleanups. push adds at the front and forEach walks from the front, so the last
    // resource created is closed first. For example, after a failure in createMuleFramework, the
    // MuleContext is disposed, then the service manager is stopped, then the artifact is disposed.
    Deque<AutoCloseable> created = new ArrayDeque<>();
    try {
      if (sourceConfiguration == null) {
        throw new IllegalStateException("No source set for the Mule Framework");
      }
      sourceConfiguration.run();
      if (baseFramework != null) {
        return doRefresh(resolver, created);
      }
      if (usageMode == null) {
        throw new IllegalStateException("No usage mode set for the Mule Framework");
      }
      return doBuild(resolver, created);
    } catch (Exception e) {
      // Cleanups run only on failure; a successful build leaves these resources to the returned
      // framework.
      created.forEach(this::closeQuietly);
      // The cause's message is copied into the wrapper's message, so it shows even where the cause
      // chain is not printed.
      throw new FrameworkBuildException("Error building the Mule Framework: " + e.getMessage(), e);
    } finally {
      // Runs on success and on failure alike. It disposes a resolver created here but never the
      // injected one, and if nothing called get(), no resolver exists and nothing is disposed.
      if (resolver.isComputed() && resolver.get() != dependencyResolver) {
        resolver.get().dispose();
      }
    }
  }

  /**
   * The injected resolver is used only when no Maven configuration was set, so a Maven
   * configuration always wins. With neither, the default resolver receives null, which its
   * contract treats as the default local repository.
   */
  private DependencyResolver createDependencyResolver() {
    if (dependencyResolver != null && mavenConfiguration == null) {
      return dependencyResolver;
    }
    return DependencyResolver.defaultDependencyResolver(mavenConfiguration);
  }

  /**
   * Configures the artifact from whichever configurer was set, then returns the lightest framework
   * the usage mode allows.
   */
  private MuleFramework doBuild(LazyValue<DependencyResolver> resolver, Deque<AutoCloseable> created) throws Exception {
    FrameworkDeployableArtifact artifact;
    Optional<InternalMuleFramework> parent;
    if (applicationConfigurer != null) {
      // Only the application path receives the lazy resolver and may have a parent domain
      // framework.
      artifact = applicationConfigurer.configure(classLoaderResolver, resolver, getDeploymentProperties(), mavenConfiguration);
      // Pushed right after configure, so a failure in discovery or setup still disposes the
      // artifact.
      created.push(artifact::dispose);
      parent = applicationConfigurer.getDomainFramework();
    } else {
      artifact = domainConfigurer.configure(classLoaderResolver, getDeploymentProperties(), mavenConfiguration);
      created.push(artifact::dispose);
      parent = Optional.empty();
    }

    // Discovered before the switch, because every mode needs the models.
    Set<ExtensionModel> extensionModels = discoverExtensionModels(artifact, parent);

    switch (usageMode) {
      // EXTENSION_MODELS skips artifact.setUp, services and the MuleContext entirely.
      case EXTENSION_MODELS:
        return new DietMuleFrameworkWithExtensionModels(artifact, extensionModels);
      // ARTIFACT_AST sets the artifact up with the extension models alone, still without services
      // or a MuleContext.
      case ARTIFACT_AST:
        artifact.setUp(extensionModels);
        return new DietMuleFrameworkStaticAnalysis(artifact, extensionModels);
      // Reached by TOOLING and EXECUTION, which createMuleFramework tells apart.
      default:
        return createMuleFramework(artifact, extensionModels, parent, resolver.get(), created);
    }
  }

  /**
   * Starts from the parent domain's models or, without a parent, from the runtime's own models. It
   * then adds the models found in the artifact's plugin class loaders, passing the starting set to
   * that discovery as well; the LinkedHashSet keeps the starting models first and drops
   * duplicates.
   */
  private Set<ExtensionModel> discoverExtensionModels(FrameworkDeployableArtifact artifact,
                                                      Optional<InternalMuleFramework> parent) {
    ExtensionModelDiscoverer discoverer = defaultExtensionModelDiscoverer();
    Set<ExtensionModel> parentExtensionModels =
        parent.map(MuleFramework::getExtensionModels).orElseGet(discoverer::discoverRuntimeExtensionModels);

    Set<ExtensionModel> extensionModels = new LinkedHashSet<>(parentExtensionModels);
    extensionModels.addAll(discoverer.discoverPluginsExtensionModels(artifact.getExecutionClassLoader()
        .getArtifactPluginClassLoaders(), parentExtensionModels));
    return extensionModels;
  }

  /**
   * Starts the services, creates the MuleContext, and looks up the expression-language metadata
   * service and the design-time resolvers. It then sets the artifact up against them and starts a
   * tooling or execution framework over the shared pieces.
   */
  private MuleFramework createMuleFramework(FrameworkDeployableArtifact artifact, Set<ExtensionModel> extensionModels,
                                            Optional<InternalMuleFramework> parent, DependencyResolver resolver,
                                            Deque<AutoCloseable> created)
      throws Exception {
    boolean executableMode = usageMode == MuleFramework.UsageMode.EXECUTION;

    MuleFrameworkServiceConfigurerBuilder serviceConfigurerBuilder =
        new MuleFrameworkServiceConfigurerBuilder(serviceClassLoaderFactory(), containerClassLoader, muleVersion, muleServices);
    if (serviceConfigurer != null) {
      // Lets the user adjust the services before the manager is created from them.
      serviceConfigurer.accept(serviceConfigurerBuilder);
    }
    ServiceManager serviceManager = serviceConfigurerBuilder.getServiceManager(resolver);
    serviceManager.start();
    // The stop cleanup is pushed only after start succeeds, so a start that throws is not followed
    // by a stop.
    created.push(serviceManager::stop);

    // The executable flag carries the usage mode down to the context factory.
    MuleContext muleContext = new MuleFrameworkContextFactory()
        .createMuleContext(artifact.getArtifactType(), serviceManager.getServices(), artifact.getWorkingDirectory(),
                           extensionModels, artifact.getExecutionClassLoader(), executableMode);
    created.push(muleContext::dispose);

    Registry registry = lookupObject(muleContext, Registry.class);
    // Takes the first started service of this type; the build fails if none is present.
    ExpressionLanguageMetadataService expressionLanguageMetadataService = serviceManager.getServices().stream()
        .filter(ExpressionLanguageMetadataService.class::isInstance)
        .map(ExpressionLanguageMetadataService.class::cast)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("No ExpressionLanguageMetadataService found"));
    // Null when the registry holds no such factory, and passed on to setUp as is.
    ExtensionDesignTimeResolversFactory resolversFactory =
        registry.lookupByType(ExtensionDesignTimeResolversFactory.class).orElse(null);

    artifact.setUp(muleContext, resolversFactory, expressionLanguageMetadataService, extensionModels);

    // The artifact decides whether a configurations manager exists; doRefresh later creates a new
    // manager only when the base has one.
    Optional<DietMuleFrameworkConfigurations> configsManager = artifact.isCreateConfigurations()
        ? Optional.of(new DietMuleFrameworkConfigurations(artifact))
        : Optional.empty();
    MetadataStorage storage = metadataStorage != null ? metadataStorage : new NullMetadataStorage();

    // The second argument is true here and false in doRefresh, where context, registry and
    // services come from the base framework.
    DietMuleFrameworkTooling framework = executableMode
        ? new DietMuleFramework(muleContext, true, registry, serviceManager, extensionModels, artifact, parent,
                                expressionLanguageMetadataService, storage, configsManager)
        : new DietMuleFrameworkTooling(muleContext, true, registry, serviceManager, extensionModels, artifact, parent,
                                       expressionLanguageMetadataService, storage, configsManager);
    // Start runs last, after every resource it depends on is already on the cleanup stack.
    framework.start();
    return framework;
  }

  /**
   * Builds a new framework over a reconfigured artifact while sharing the base framework's
   * MuleContext, registry, service manager, extension models and expression-language service. Only
   * the new artifact is pushed for cleanup, because the shared resources were not created here.
   */
  private MuleFramework doRefresh(LazyValue<DependencyResolver> resolver, Deque<AutoCloseable> created) throws Exception {
    // Checked before any new artifact is configured.
    baseFramework.assertStarted();
    FrameworkDeployableArtifact baseArtifact = baseFramework.getFrameworkDeployableArtifact();
    // The kind of the base artifact picks the path: a FrameworkDomain uses the domain refresh
    // configurer, which takes no resolver, and any other artifact is treated as an application.
    FrameworkDeployableArtifact artifact = baseArtifact instanceof FrameworkDomain
        ? new FrameworkDomainRefreshConfigurer(baseArtifact, refreshConfigurer)
            .configure(classLoaderResolver, getDeploymentProperties(), mavenConfiguration)
        : new FrameworkApplicationRefreshConfigurer(baseArtifact, refreshConfigurer)
            .configure(classLoaderResolver, resolver, getDeploymentProperties(), mavenConfiguration);
    created.push(artifact::dispose);

    // Uses the base framework's context and extension models, so extension models are not
    // discovered again on refresh.
    artifact.setUp(baseFramework.getMuleContext(), baseFramework.getExtensionDesignTimeResolversFactory(),
                   baseFramework.getExpressionLanguageMetadataService(), baseFramework.getExtensionModels());

    // The base's configurations go to ConfigurationsRefreshHandler with the new artifact, and the
    // new framework gets a configurations manager only when the base had one.
    baseFramework.getConfigsManager()
        .ifPresent(configs -> new ConfigurationsRefreshHandler(configs, baseFramework::getConfigsAst, artifact).refreshConfigs());
    Optional<DietMuleFrameworkConfigurations> configsManager =
        baseFramework.getConfigsManager().map(configs -> new DietMuleFrameworkConfigurations(artifact));
    // A newly given storage replaces the base's; otherwise the base's storage is shared, so the
    // metadata it holds carries over.
    MetadataStorage storage = metadataStorage != null ? metadataStorage : baseFramework.getMetadataStorage();

    // The new framework keeps the base's kind (execution stays execution, tooling stays tooling)
    // whatever usageMode was set, and its parent is always empty.
    DietMuleFrameworkTooling framework = baseFramework instanceof DietMuleFramework
        ? new DietMuleFramework(baseFramework.getMuleContext(), false, baseFramework.getRegistry(),
                                baseFramework.getServiceManager(), baseFramework.getExtensionModels(), artifact,
                                Optional.empty(), baseFramework.getExpressionLanguageMetadataService(), storage,
                                configsManager)
        : new DietMuleFrameworkTooling(baseFramework.getMuleContext(), false, baseFramework.getRegistry(),
                                       baseFramework.getServiceManager(), baseFramework.getExtensionModels(), artifact,
                                       Optional.empty(), baseFramework.getExpressionLanguageMetadataService(), storage,
                                       configsManager);
    // The base is marked after the new framework is constructed and before that framework starts.
    baseFramework.markAsRefreshed();
    framework.start();
    return framework;
  }

  private Map<String, String> getDeploymentProperties() {
    // Missing properties become an empty immutable map, so configurers never receive null.
    return deploymentProperties != null ? deploymentProperties : Map.of();
  }

  /**
   * Logs and swallows a failure, so one failing cleanup neither stops the others nor replaces the
   * error that build() rethrows.
   */
  private void closeQuietly(AutoCloseable closeable) {
    try {
      closeable.close();
    } catch (Exception e) {
      LOGGER.warn("Error releasing a resource after a failed build of the Mule Framework", e);
    }
  }
}
