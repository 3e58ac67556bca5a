/*
 * Builds a ServiceManager for the framework by choosing one service instance for each service
 * interface. A fresh map of default factories, each a function of a
 * MuleFrameworkServiceDiscoverer, is overridden key by key by exploded-folder factories. Services
 * registered through the with methods take precedence over both and are wrapped in lifecycle
 * proxies. The tooling and OAuth flags and the exploded folder are read only when
 * getServiceManager runs, so they must be set before that call. A static ServiceRegistry is shared
 * by every builder and every proxy; disposeServices force-stops the shared proxies in it, and
 * resetServiceRegistry replaces it.
 */
package org.mule.framework.internal.builder.service;

import com.mulesoft.connectivity.mule.api.MuleConnectivityService;
import com.mulesoft.mule.framework.api.ServiceConfigurer;
import com.mulesoft.mule.framework.api.dependency.DependencyResolutionException;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.mule.framework.internal.service.CustomServiceLifecycleProxyInvocationHandler;
import org.mule.framework.internal.service.SharedServiceLifecycleProxyInvocationHandler;
import org.mule.framework.internal.service.noop.NoOpApiKitMetadataService;
import org.mule.framework.internal.service.noop.NoOpExpressionLanguageMetadataService;
import org.mule.framework.internal.service.noop.NoOpOAuthService;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.apikit.metadata.api.MetadataService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.service.api.artifact.ServiceClassLoaderFactory;
import org.mule.runtime.module.service.api.manager.ServiceManager;
import org.mule.runtime.module.service.api.manager.ServiceRegistry;
import org.mule.runtime.oauth.api.OAuthService;

public class MuleFrameworkServiceConfigurerBuilder implements ServiceConfigurer {

  private static final String ARTIFACTID_DW_EE_SERVICE = "mule-service-weave-ee";
  private static final String DATA_WEAVE_SERVICE_NAME = "service/DataWeave service";
  private static final String GROUPID_DW_EE_SERVICE = "com.mulesoft.services";
  private static final String GROUPID_RUNTIME_EE_SERVICES = "com.mulesoft.mule.services";
  public static final String CONNECTIVITY_DATA_WEAVE_SERVICE = "service/Connectivity DataWeave service";
  /**
   * Static, so every builder instance and every discoverer and custom-service proxy created from
   * it share one registry until resetServiceRegistry swaps it.
   */
  private static ServiceRegistry defaultServiceRegistry = ServiceRegistry.create();

  /**
   * Builds a new map on each call so that getServiceManager can putAll exploded factories without
   * changing the defaults of later calls. Each function runs only when getServiceManager applies
   * it, and it reads the tooling and OAuth flags from the discoverer it is given.
   */
  private static Map<Class<? extends Service>, Function<MuleFrameworkServiceDiscoverer, Service>> defaultServicesFactories() {
    Map<Class<? extends Service>, Function<MuleFrameworkServiceDiscoverer, Service>> defaultServices = new HashMap<>();
    defaultServices.put(SchedulerService.class,
                        serviceDiscoverer -> serviceDiscoverer.createService(SchedulerService.class,
                                                                             "com.mulesoft.mule.framework",
                                                                             "mule-framework-service-diet-scheduler",
                                                                             "service/Scheduler service"));
    defaultServices.put(DefaultExpressionLanguageFactoryService.class,
                        serviceDiscoverer -> serviceDiscoverer.createService(DefaultExpressionLanguageFactoryService.class,
                                                                             GROUPID_DW_EE_SERVICE,
                                                                             ARTIFACTID_DW_EE_SERVICE,
                                                                             DATA_WEAVE_SERVICE_NAME));
    defaultServices.put(HttpService.class,
                        serviceDiscoverer -> serviceDiscoverer.createService(HttpService.class,
                                                                             GROUPID_RUNTIME_EE_SERVICES,
                                                                             "mule-service-http-ee",
                                                                             "service/HTTP EE service"));
    // When tooling services are off, a no-op instance is returned, and no service artifact is
    // loaded for this interface.
    defaultServices.put(MetadataService.class,
                        serviceDiscoverer -> serviceDiscoverer.isToolingServicesEnabled()
                            ? serviceDiscoverer.createService(MetadataService.class,
                                                              "org.mule.services",
                                                              "mule-service-apikit-metadata",
                                                              "service/Apikit Metadata service")
                            : new NoOpApiKitMetadataService());

    // Uses the same DataWeave artifact and service name as the expression language factory
    // service. The connectivity entry below reuses the artifact under its own service name.
    defaultServices.put(ExpressionLanguageMetadataService.class,
                        serviceDiscoverer -> serviceDiscoverer.isToolingServicesEnabled()
                            ? serviceDiscoverer.createService(ExpressionLanguageMetadataService.class,
                                                              GROUPID_DW_EE_SERVICE,
                                                              ARTIFACTID_DW_EE_SERVICE,
                                                              DATA_WEAVE_SERVICE_NAME)
                            : new NoOpExpressionLanguageMetadataService());


    // Unlike the other entries, this one passes MuleVersion.v4_10_0 as text as an extra argument
    // to createService.
    defaultServices.put(MuleConnectivityService.class,
                        serviceDiscoverer -> serviceDiscoverer.createService(MuleConnectivityService.class,
                                                                             GROUPID_DW_EE_SERVICE,
                                                                             ARTIFACTID_DW_EE_SERVICE,
                                                                             CONNECTIVITY_DATA_WEAVE_SERVICE,
                                                                             MuleVersion.v4_10_0.toString()));

    // The real OAuth service is created only after enableOAuthService; otherwise a no-op stands
    // in.
    defaultServices.put(OAuthService.class,
                        serviceDiscoverer -> serviceDiscoverer.isOAuthServiceEnabled()
                            ? serviceDiscoverer.createService(OAuthService.class,
                                                              GROUPID_RUNTIME_EE_SERVICES,
                                                              "mule-service-oauth-ee",
                                                              "service/OAUTH EE service")
                            : new NoOpOAuthService());

    return defaultServices;
  }

  /**
   * Dispose the mule services started by this servicemanager.
   */
  public static void disposeServices() {
    // Looks at every service in the current static registry, but only proxies with a
    // shared-lifecycle handler are acted on.
    defaultServiceRegistry.getAllServices().forEach(MuleFrameworkServiceConfigurerBuilder::disposeService);
  }

  private static void disposeService(Service service) {
    // Plain objects and proxies with any other handler, such as the custom-service handler, are
    // skipped here.
    if (Proxy.isProxyClass(service.getClass())) {
      InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
      if (invocationHandler instanceof SharedServiceLifecycleProxyInvocationHandler) {
        try {
          ((SharedServiceLifecycleProxyInvocationHandler) invocationHandler).forceStop();
        } catch (MuleException e) {
          // Wrapped as unchecked so it can leave the forEach lambda; the first failure stops the
          // loop, and later services are not force-stopped.
          throw new MuleRuntimeException(e);
        }
      }
    }
  }

  /**
   * Holds at most one lifecycle proxy per service interface, filled by withService and consulted
   * first in getServiceManager.
   */
  private final Map<Class<? extends Service>, Service> customServices = new HashMap<>();

  private final ServiceClassLoaderFactory serviceClassLoaderFactory;
  private final ArtifactClassLoader containerClassLoader;
  private final MuleVersion muleVersion;
  /**
   * When non-null, dependencies are resolved from these service folders, and
   * withExplodedServicesFrom registers only the scheduler and APIKit metadata factories.
   */
  private final List<URL> muleServices;

  /**
   * Stays null until withExplodedServicesFrom succeeds; a non-null value also marks that the
   * method was already called.
   */
  private Map<Class<? extends Service>, Function<MuleFrameworkServiceDiscoverer, Service>> explodedFolderServicesFactories;

  private boolean toolingServicesEnabled;
  private boolean oAuthServiceEnabled;


  public MuleFrameworkServiceConfigurerBuilder(ServiceClassLoaderFactory serviceClassLoaderFactory,
                                               ArtifactClassLoader containerClassLoader,
                                               MuleVersion muleVersion,
                                               List<URL> muleServices) {
    this.serviceClassLoaderFactory = serviceClassLoaderFactory;
    this.containerClassLoader = containerClassLoader;
    this.muleVersion = muleVersion;
    this.muleServices = muleServices;
  }

  @Override
  public ServiceConfigurer withExplodedServicesFrom(Path servicesDir) {
    // Only one exploded folder is allowed per builder; a second call fails even with the same
    // path.
    if (explodedFolderServicesFactories != null) {
      throw new IllegalStateException("`withExplodedServicesFrom` was already calles for this configurer.");
    }
    // Existence is checked before type, so a missing path gets the "does not exist" message rather
    // than "NOT a directory".
    if (!servicesDir.toFile().exists()) {
      throw new IllegalArgumentException("servicesBundleDir `" + servicesDir.toFile().getAbsolutePath() + "` does not exist.");
    }
    if (!servicesDir.toFile().isDirectory()) {
      throw new IllegalArgumentException("servicesBundleDir `" + servicesDir.toFile().getAbsolutePath()
          + "` is NOT a directory.");
    }
    Map<Class<? extends Service>, Function<MuleFrameworkServiceDiscoverer, Service>> servicesFactories = new HashMap<>();

    // Each exploded factory passes servicesDir as the last argument, or before the version text
    // for connectivity, so the discoverer loads from that folder.
    servicesFactories.put(SchedulerService.class,
                          serviceDiscoverer -> serviceDiscoverer.createService(SchedulerService.class,
                                                                               "com.mulesoft.mule.framework",
                                                                               "mule-framework-service-diet-scheduler",
                                                                               "service/Scheduler service",
                                                                               servicesDir));

    // With no muleServices list, the DataWeave, HTTP, expression metadata, connectivity and OAuth
    // services also come from the folder. With a list, those keys are absent here, so putAll in
    // getServiceManager leaves their default factories in place.
    if (muleServices == null) {
      servicesFactories.put(DefaultExpressionLanguageFactoryService.class,
                            serviceDiscoverer -> serviceDiscoverer.createService(DefaultExpressionLanguageFactoryService.class,
                                                                                 "com.mulesoft.services",
                                                                                 "mule-service-weave-ee",
                                                                                 "service/DataWeave service", servicesDir));
      servicesFactories.put(HttpService.class,
                            serviceDiscoverer -> serviceDiscoverer.createService(HttpService.class,
                                                                                 "com.mulesoft.mule.services",
                                                                                 "mule-service-http-ee",
                                                                                 "service/HTTP EE service",
                                                                                 servicesDir));

      servicesFactories.put(ExpressionLanguageMetadataService.class,
                            serviceDiscoverer -> serviceDiscoverer.isToolingServicesEnabled()
                                ? serviceDiscoverer.createService(ExpressionLanguageMetadataService.class,
                                                                  GROUPID_DW_EE_SERVICE,
                                                                  ARTIFACTID_DW_EE_SERVICE,
                                                                  DATA_WEAVE_SERVICE_NAME, servicesDir)
                                : new NoOpExpressionLanguageMetadataService());

      servicesFactories.put(MuleConnectivityService.class,
                            serviceDiscoverer -> serviceDiscoverer.createService(MuleConnectivityService.class,
                                                                                 GROUPID_DW_EE_SERVICE,
                                                                                 ARTIFACTID_DW_EE_SERVICE,
                                                                                 CONNECTIVITY_DATA_WEAVE_SERVICE,
                                                                                 servicesDir,
                                                                                 MuleVersion.v4_10_0.toString()));


      servicesFactories.put(OAuthService.class,
                            serviceDiscoverer -> serviceDiscoverer.isOAuthServiceEnabled()
                                ? serviceDiscoverer.createService(OAuthService.class,
                                                                  "com.mulesoft.mule.services",
                                                                  "mule-service-oauth-ee",
                                                                  "service/OAUTH EE service", servicesDir)
                                : new NoOpOAuthService());
    }

    // Registered in both cases; it still falls back to the no-op service when tooling is disabled.
    servicesFactories.put(MetadataService.class,
                          serviceDiscoverer -> serviceDiscoverer.isToolingServicesEnabled()
                              ? serviceDiscoverer.createService(MetadataService.class,
                                                                "org.mule.services",
                                                                "mule-service-apikit-metadata",
                                                                "service/Apikit Metadata service", servicesDir)
                              : new NoOpApiKitMetadataService());

    // Assigned only after every check passes, so a call that throws leaves the field null and the
    // method can be called again.
    this.explodedFolderServicesFactories = servicesFactories;
    return this;
  }

  @Override
  public ServiceConfigurer withSchedulerService(SchedulerService service) {
    return withService(SchedulerService.class, service);
  }

  @Override
  public ServiceConfigurer withExpressionLanguageFactoryService(DefaultExpressionLanguageFactoryService service) {
    return withService(DefaultExpressionLanguageFactoryService.class, service);
  }

  /**
   * Rejects null and a second registration for the same interface; for example, calling
   * withSchedulerService twice throws IllegalStateException. The proxy implements the interface
   * plus Startable and Stoppable, uses the class loader of the given service's class, and gets the
   * static registry as it is at this moment.
   */
  private <S extends Service> ServiceConfigurer withService(Class<S> serviceInterface, S service) {
    if (service == null) {
      throw new IllegalArgumentException("'service' cannot be null");
    }
    if (customServices.containsKey(serviceInterface)) {
      throw new IllegalStateException("Service with interface '" + serviceInterface.getName() + "' is already set");
    }
    customServices.put(serviceInterface,
                       (Service) Proxy.newProxyInstance(service.getClass().getClassLoader(),
                                                        new Class[] {serviceInterface, Startable.class, Stoppable.class},
                                                        new CustomServiceLifecycleProxyInvocationHandler(defaultServiceRegistry,
                                                                                                         serviceInterface,
                                                                                                         service)));
    return this;
  }

  @Override
  public ServiceConfigurer enableToolingServices() {
    this.toolingServicesEnabled = true;
    return this;
  }

  @Override
  public ServiceConfigurer enableOAuthService() {
    this.oAuthServiceEnabled = true;
    return this;
  }

  /**
   * Returns a {@link ServiceManager} to be used to start and stop the corresponding {@link Service}s.
   *
   * @param baseDependencyResolver the {@link DependencyResolver} to resolve dependencies between Mule Services and/or for other
   *                               dependencies.
   * @return a new {@link ServiceManager}
   */
  public ServiceManager getServiceManager(DependencyResolver baseDependencyResolver) {

    DependencyResolver dependencyResolver;

    // A non-null muleServices list puts the folder-based resolver in front of the given one.
    if (muleServices != null) {
      dependencyResolver = new ExplodedServicesDependencyResolver(muleServices, baseDependencyResolver);
    } else {
      dependencyResolver = baseDependencyResolver;
    }

    MuleFrameworkServiceDiscoverer muleFrameworkServiceDiscoverer;
    try {
      // The flags are copied into the discoverer now, so calling enableToolingServices or
      // enableOAuthService after this does not affect the returned manager. IOException is
      // rethrown unchecked.
      muleFrameworkServiceDiscoverer = new MuleFrameworkServiceDiscoverer(serviceClassLoaderFactory, containerClassLoader,
                                                                          dependencyResolver,
                                                                          defaultServiceRegistry,
                                                                          muleVersion,
                                                                          toolingServicesEnabled,
                                                                          oAuthServiceEnabled);
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }

    Map<Class<? extends Service>, Function<MuleFrameworkServiceDiscoverer, Service>> servicesFactories =
        defaultServicesFactories();

    // Exploded factories replace defaults only for the keys they define; other defaults remain.
    if (explodedFolderServicesFactories != null) {
      servicesFactories.putAll(explodedFolderServicesFactories);
    }

    // A custom service wins over the factory for its key, and that factory is never applied. For
    // example, with withSchedulerService and an exploded folder, the scheduler is the custom proxy
    // and nothing is loaded from the folder for it. Only keys present in the factory map are
    // visited, and null results are dropped.
    final List<Service> services = servicesFactories.entrySet().stream().map(e -> {
      final Class<? extends Service> serviceInterface = e.getKey();
      Service service;
      if (customServices.containsKey(serviceInterface)) {
        service = customServices.get(serviceInterface);
      } else {
        service = e.getValue().apply(muleFrameworkServiceDiscoverer);
      }
      return service;
    }).filter(Objects::nonNull).collect(Collectors.toList());

    // Each time the supplier is called, it returns a new list holding the same service instances.
    return ServiceManager.create(() -> new ArrayList<>(services));
  }

  @Deprecated
  public static void resetServiceRegistry() {
    // Proxies and builders created earlier keep the registry they were given, so only later ones
    // see the new registry.
    defaultServiceRegistry = ServiceRegistry.create();
    // Also empties the discoverer's static class-loader cache keyed by group and artifact, so
    // later discoveries build their class loaders again.
    MuleFrameworkServiceDiscoverer.classLoaderEntryByGroupArtifact.clear();
  }

  /**
   * Resolves service bundles from the given folder URLs instead of the delegate. The two
   * coordinates listed below are always left to the delegate.
   */
  private static class ExplodedServicesDependencyResolver implements DependencyResolver {

    /**
     * Coordinates are written as groupId:artifactId, matching the string built in
     * resolveFromAvailableServices.
     */
    private static final Collection<String> SERVICES_TO_RESOLVE =
        Arrays.asList("com.mulesoft.mule.framework:mule-framework-service-diet-scheduler",
                      "org.mule.services:mule-service-apikit-metadata");

    private final DependencyResolver delegateDependencyResolver;
    private final List<URL> muleServices;

    public ExplodedServicesDependencyResolver(List<URL> muleServices, DependencyResolver dependencyResolver) {
      this.muleServices = muleServices;
      this.delegateDependencyResolver = dependencyResolver;
    }

    @Override
    public BundleDependency resolveFor(BundleDescriptor descriptor) throws DependencyResolutionException {
      BundleDependency serviceDependency = resolveFromAvailableServices(descriptor);
      // A null result only comes from the skipped coordinates. Any other descriptor is either
      // found in a folder or throws, so the delegate is not consulted for it.
      return serviceDependency != null ? serviceDependency : this.delegateDependencyResolver.resolveFor(descriptor);
    }

    @Override
    public BundleDependency resolveArtifact(BundleDescriptor descriptor) throws DependencyResolutionException {
      BundleDependency serviceDependency = resolveFromAvailableServices(descriptor);
      return serviceDependency != null ? serviceDependency : this.delegateDependencyResolver.resolveArtifact(descriptor);
    }

    private BundleDependency resolveFromAvailableServices(BundleDescriptor descriptor)
        throws DependencyResolutionException {
      String service = descriptor.getGroupId() + ":" + descriptor.getArtifactId();
      // The version is used only in the error message; matching ignores it.
      String key = service + ":" + descriptor.getVersion();
      if (SERVICES_TO_RESOLVE.contains(service)) {
        // Returning null hands these coordinates to the delegate resolver in both public methods.
        return null;
      }
      // Picks the first folder in list order whose name starts with the artifactId. For example,
      // artifactId mule-service-http-ee matches a folder named mule-service-http-ee-1.0.
      BundleDependency bundleDependency = muleServices.stream()
          .map(FileUtils::toFile)
          .filter(serviceFolder -> serviceFolder.getName().startsWith(descriptor.getArtifactId()))
          .findFirst()
          .map(serviceFolder -> getBundleDependency(serviceFolder.toURI(), descriptor))
          .orElse(null);
      if (bundleDependency == null) {
        throw new DependencyResolutionException(I18nMessageFactory
            .createStaticMessage(String.format("Dependency '%s' not found", key)));
      }
      return bundleDependency;
    }

    /**
     * Builds the dependency from the descriptor exactly as requested plus the folder URI; the
     * folder's contents are not inspected.
     */
    private BundleDependency getBundleDependency(URI serviceFolderUri, BundleDescriptor descriptor) {
      return new BundleDependency.Builder()
          .setBundleDescriptor(descriptor)
          .setBundleUri(serviceFolderUri)
          .build();
    }

    /**
     * This resolver holds nothing of its own to release.
     */
    @Override
    public void dispose() {}
  }
}
