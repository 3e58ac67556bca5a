/*
 * Creates Mule services on demand and registers them in the shared ServiceRegistry. Each
 * createService overload first asks the registry, and only on a miss builds a
 * ClassLoaderConfiguration: either by resolving the "mule-service" bundle through the
 * DependencyResolver and unpacking it into a temp directory, or by reading an already exploded
 * directory. registerService then creates a class loader, reads the service model from it and
 * builds one lazy assembly per contract. It hands these to a ServiceDiscoverer, wraps each service
 * in a lifecycle proxy, and returns the registered instance. Resolved configurations are cached in
 * a static map shared by every instance.
 */
package org.mule.framework.internal.builder.service;

import static java.util.Collections.emptyMap;
import static org.mule.runtime.module.service.api.artifact.ServiceClassLoaderFactoryProvider.serviceClassLoaderConfigurationLoader;
import static org.mule.runtime.module.service.api.discoverer.MuleServiceModelLoader.instantiateServiceProvider;
import static org.mule.runtime.module.service.api.discoverer.MuleServiceModelLoader.loadServiceModel;
import static org.mule.runtime.module.service.api.discoverer.ServiceDiscoverer.create;

import com.mulesoft.mule.framework.api.dependency.DependencyResolutionException;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.mule.framework.internal.service.SharedServiceLifecycleProxyInvocationHandler;
import org.mule.framework.internal.util.ZipUtils;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.deployment.meta.MuleServiceContractModel;
import org.mule.runtime.api.deployment.meta.MuleServiceModel;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.core.api.util.func.CheckedSupplier;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfiguration;
import org.mule.runtime.module.artifact.api.descriptor.InvalidDescriptorLoaderException;
import org.mule.runtime.module.service.api.artifact.ServiceClassLoaderFactory;
import org.mule.runtime.module.service.api.artifact.ServiceDescriptor;
import org.mule.runtime.module.service.api.discoverer.ServiceAssembly;
import org.mule.runtime.module.service.api.discoverer.ServiceAssembly.ServiceAssemblyBuilder;
import org.mule.runtime.module.service.api.discoverer.ServiceDiscoverer;
import org.mule.runtime.module.service.api.discoverer.ServiceProviderDiscoverer;
import org.mule.runtime.module.service.api.discoverer.ServiceResolutionError;
import org.mule.runtime.module.service.api.manager.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleFrameworkServiceDiscoverer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleFrameworkServiceDiscoverer.class);

  /**
   * Holds the withServiceProvider overload that takes a CheckedSupplier when
   * ServiceAssemblyBuilder declares one, otherwise null; registerService picks how to attach the
   * provider from this value.
   */
  private static final Method WITH_SERVICE_PROVIDER_DEPRECATED_METHOD;

  static {
    Method deprecatedCheckedMethod = null;
    try {
      // getDeclaredMethod finds only methods declared on ServiceAssemblyBuilder itself, so an
      // overload inherited from a supertype leaves the field null.
      deprecatedCheckedMethod = ServiceAssemblyBuilder.class.getDeclaredMethod("withServiceProvider", CheckedSupplier.class);
    } catch (NoSuchMethodException ignored) {
      // The CheckedSupplier overload is not available; the plain one is used instead
    }
    WITH_SERVICE_PROVIDER_DEPRECATED_METHOD = deprecatedCheckedMethod;
  }

  /**
   * Static and shared by all instances, keyed "groupId:artifactId"; only the overloads that
   * resolve through the DependencyResolver fill it, so a bundle is resolved and unpacked at most
   * once per key, even across instances with different resolvers.
   */
  static Map<String, ClassLoaderConfiguration> classLoaderEntryByGroupArtifact = new HashMap<>();
  private final ServiceClassLoaderFactory serviceClassLoaderFactory;
  private final Properties servicesVersions;
  private final ArtifactClassLoader containerClassLoader;
  private final DependencyResolver dependencyResolver;
  private final ServiceRegistry registry;
  private final MuleVersion muleVersion;
  private final boolean toolingServicesEnabled;
  private final boolean oAuthServiceEnabled;

  public MuleFrameworkServiceDiscoverer(ServiceClassLoaderFactory serviceClassLoaderFactory,
                                        ArtifactClassLoader containerClassLoader,
                                        DependencyResolver dependencyResolver,
                                        ServiceRegistry registry,
                                        MuleVersion muleVersion,
                                        boolean toolingServicesEnabled,
                                        boolean oAuthServiceEnabled) throws IOException {
    this.serviceClassLoaderFactory = serviceClassLoaderFactory;
    this.servicesVersions = new Properties();
    // The properties map each artifactId to the version to resolve; try-with-resources closes the
    // stream even when loading fails.
    try (InputStream versions = MuleFrameworkServiceConfigurerBuilder.class.getResourceAsStream("/services-versions.properties")) {
      servicesVersions.load(versions);
    }
    this.containerClassLoader = containerClassLoader;
    this.dependencyResolver = dependencyResolver;
    this.registry = registry;
    this.muleVersion = muleVersion;
    this.toolingServicesEnabled = toolingServicesEnabled;
    this.oAuthServiceEnabled = oAuthServiceEnabled;
  }

  /**
   * Returns null instead of a service when the running Mule version is earlier than
   * minMuleVersion; with a null muleVersion the check is skipped and the service is always built.
   */
  public <S extends Service> S createService(Class<S> serviceClass,
                                             String groupId,
                                             String artifactId,
                                             String serviceName,
                                             String minMuleVersion) {
    if (serviceNotPresentInCurrentMuleVersion(minMuleVersion)) {
      return null;
    }
    return createService(serviceClass, groupId, artifactId, serviceName);
  }

  public <S extends Service> S createService(Class<S> serviceClass,
                                             String groupId,
                                             String artifactId,
                                             String serviceName) {
    // A registry hit returns at once. On a miss the version is looked up by artifactId alone, and
    // computeIfAbsent under the key "g:a" resolves and unpacks the bundle only on the first
    // request for that pair. An artifactId absent from the properties passes a null version to the
    // resolver.
    return registry.getService(serviceClass).orElseGet(() -> registerService(serviceClass,
                                                                             groupId,
                                                                             artifactId,
                                                                             serviceName,
                                                                             classLoaderEntryByGroupArtifact.computeIfAbsent(groupId
                                                                                 + ":"
                                                                                 + artifactId,
                                                                                                                             key -> resolveServiceClassLoaderConfiguration(groupId,
                                                                                                                                                                            artifactId,
                                                                                                                                                                            servicesVersions
                                                                                                                                                                                .getProperty(artifactId)))));
  }

  public <S extends Service> S createService(Class<S> serviceClass,
                                             String groupId,
                                             String artifactId,
                                             String serviceName,
                                             Path explodedServicesDir,
                                             String minMuleVersion) {
    if (serviceNotPresentInCurrentMuleVersion(minMuleVersion)) {
      return null;
    }
    return createService(serviceClass, groupId, artifactId, serviceName, explodedServicesDir);
  }

  /**
   * Reads the configuration straight from explodedServicesDir/artifactId with no download,
   * unpacking or caching, so each registry miss reloads it from disk.
   */
  public <S extends Service> S createService(Class<S> serviceClass,
                                             String groupId,
                                             String artifactId,
                                             String serviceName,
                                             Path explodedServicesDir) {
    return registry.getService(serviceClass).orElseGet(() -> {
      return registerService(serviceClass,
                             groupId,
                             artifactId,
                             serviceName,
                             getClassLoaderConfiguration(groupId, artifactId, explodedServicesDir.resolve(artifactId).toFile()));
    });
  }

  private boolean serviceNotPresentInCurrentMuleVersion(String minMuleVersion) {
    // For example, a runtime of 4.4.0 with minMuleVersion "4.5.0" gives true, so callers return
    // null.
    return muleVersion != null && muleVersion.priorTo(minMuleVersion);
  }

  /**
   * Runs only after a registry miss; it registers every contract found in the service model, not
   * just serviceClass, and then reads serviceClass back from the registry.
   */
  private <S extends Service> S registerService(Class<S> serviceClass,
                                                String groupId,
                                                String artifactId,
                                                String serviceName,
                                                ClassLoaderConfiguration serviceClassLoaderConfiguration) {

    LOGGER.debug("Creating classloader for `{}:{}`...", groupId, artifactId);
    ServiceDescriptor descriptor = new ServiceDescriptor(serviceName);
    descriptor.setClassLoaderConfiguration(serviceClassLoaderConfiguration);

    ArtifactClassLoader serviceClassLoader;
    try {
      // Any failure building the class loader is rethrown unchecked as IllegalArgumentException.
      serviceClassLoader = serviceClassLoaderFactory.create(serviceName, descriptor, containerClassLoader);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }

    LOGGER.debug("Configuring service for `{}:{}`...", groupId, artifactId);
    // Nothing in this lambda runs until discoverServices is called below. It then loads the
    // service model from the new class loader and builds one lazy assembly per contract, so
    // provider instances are only created when an assembly asks for them.
    ServiceProviderDiscoverer serviceProviderDiscoverer = () -> {
      try {
        MuleServiceModel muleServiceModel = loadServiceModel(serviceClassLoader.getClassLoader());

        List<ServiceAssembly> assemblies = new ArrayList<>();
        for (MuleServiceContractModel contract : muleServiceModel.getContracts()) {
          LOGGER.debug("Building service assembly for contract `{}:{}`...",
                       contract.getContractClassName(),
                       contract.getServiceProviderClassName());
          ServiceAssemblyBuilder builder = ServiceAssembly.lazyBuilder()
              .withName(muleServiceModel.getName())
              .withClassLoader(() -> serviceClassLoader.getClassLoader());
          // With no CheckedSupplier overload, the plain supplier cannot throw a checked
          // ServiceResolutionError, so it is wrapped in MuleRuntimeException inside the supplier.
          if (WITH_SERVICE_PROVIDER_DEPRECATED_METHOD == null) {
            builder = builder.withServiceProvider(() -> {
              try {
                return instantiateServiceProvider(contract);
              } catch (ServiceResolutionError e) {
                throw new MuleRuntimeException(e);
              }
            });
          } else {
            // Called reflectively because the overload is only known at run time; the cast fixes
            // the lambda's target type, and any reflective exception lands in the catch below.
            builder = (ServiceAssemblyBuilder) WITH_SERVICE_PROVIDER_DEPRECATED_METHOD.invoke(builder,
                                                                                              (CheckedSupplier<Object>) () -> instantiateServiceProvider(contract));
          }
          // The assembly is bound to the contract's class name; its class loader is supplied
          // lazily through the lambda above.
          assemblies.add(builder.forContract(contract.getContractClassName()).build());
        }

        return assemblies;
      } catch (Exception e) {
        // Every failure while reading the model or building assemblies, reflective ones included,
        // becomes a ServiceResolutionError naming the service.
        throw new ServiceResolutionError("Exception discovering service `" + serviceName + "`", e);
      }
    };

    // wrapService is supplied as the function applied to each discovered service and its assembly,
    // so what the discoverer yields is the lifecycle proxy rather than the raw provider.
    ServiceDiscoverer serviceDiscoverer = create(serviceProviderDiscoverer, registry,
                                                 (service, assembly) -> wrapService(serviceClassLoader, service, assembly));

    try {
      serviceDiscoverer.discoverServices();
    } catch (ServiceResolutionError e) {
      throw new IllegalArgumentException(e);
    }

    // Throws NoSuchElementException when discovery succeeded but no contract of the model matched
    // serviceClass.
    return registry.getService(serviceClass).orElseThrow(() -> new NoSuchElementException("No service for '"
        + serviceClass.getName() + "' in registry"));
  }

  private Service wrapService(ArtifactClassLoader serviceClassLoader,
                              Service service, ServiceAssembly assembly) {
    // The proxy lives in this class's loader and implements the contract plus Startable and
    // Stoppable. Start and stop calls go through SharedServiceLifecycleProxyInvocationHandler,
    // which also receives the registry and the service class loader.
    return (Service) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class<?>[] {
        assembly.getServiceContract(),
        Startable.class,
        Stoppable.class
    },
                                            new SharedServiceLifecycleProxyInvocationHandler(registry,
                                                                                             assembly.getServiceContract(),
                                                                                             serviceClassLoader,
                                                                                             service));
  }

  /**
   * Resolves the jar with classifier "mule-service" at the given version, using it as both version
   * and base version. It copies or unzips the result into a new temp directory and loads the class
   * loader configuration from there.
   */
  private ClassLoaderConfiguration resolveServiceClassLoaderConfiguration(String groupId,
                                                                          String artifactId, String version) {
    LOGGER.debug("Calculating urls for `{}:{}`...", groupId, artifactId);
    BundleDependency resolvedBundleDependency;
    try {
      resolvedBundleDependency = dependencyResolver.resolveArtifact(new BundleDescriptor.Builder().setGroupId(groupId)
          .setArtifactId(artifactId)
          .setVersion(version)
          .setBaseVersion(version)
          .setType("jar")
          .setClassifier("mule-service")
          .build());
    } catch (IllegalStateException e) {
      // Failures while building the descriptor are rethrown as IllegalArgumentException naming the
      // group and artifact.
      throw new IllegalArgumentException("Couldn't create BundleDescriptor for artifact: '" + groupId + ":" + artifactId + "'",
                                         e);
    } catch (DependencyResolutionException e) {
      throw new IllegalArgumentException("Couldn't resolve dependencies for artifact: '" + groupId + ":" + artifactId + "'", e);
    }

    File serviceExplodedDir;
    try {
      // A fresh directory prefixed with artifactId is created on every resolution and is not
      // removed here; the static cache keeps this from repeating for the same key.
      serviceExplodedDir = Files.createTempDirectory(artifactId).toFile();
    } catch (IOException e) {
      throw new IllegalStateException("Couldn't create temporary dir for artifact: '" + groupId + ":" + artifactId + "'", e);
    }
    URI serviceBundleUri = resolvedBundleDependency.getBundleUri();
    try {
      File serviceFile = Paths.get(serviceBundleUri).toFile();
      // The resolved bundle may be a directory, which is copied, or an archive, which is unzipped;
      // Paths.get needs a URI whose filesystem provider is installed.
      if (serviceFile.isDirectory()) {
        copyFolder(serviceFile.toPath(), serviceExplodedDir.toPath());
      } else {
        ZipUtils.unzip(serviceFile, serviceExplodedDir);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Couldn't unpack artifact: '" + groupId + ":" + artifactId + "'", e);
    }

    return getClassLoaderConfiguration(groupId, artifactId, serviceExplodedDir);
  }

  private ClassLoaderConfiguration getClassLoaderConfiguration(String groupId, String artifactId,
                                                               File serviceExplodedDir) {
    try {
      // Loads the configuration from the exploded layout with no extra attributes, typed as a
      // SERVICE artifact; loader errors become IllegalStateException naming the artifact.
      return serviceClassLoaderConfigurationLoader()
          .load(serviceExplodedDir, emptyMap(), ArtifactType.SERVICE);
    } catch (InvalidDescriptorLoaderException e) {
      throw new IllegalStateException("Couldn't create descriptor for artifact: '" + groupId + ":" + artifactId + "'", e);
    }
  }

  /**
   * Stored from the constructor and only read back through this getter.
   */
  public boolean isToolingServicesEnabled() {
    return toolingServicesEnabled;
  }

  public boolean isOAuthServiceEnabled() {
    return oAuthServiceEnabled;
  }

  /**
   * Copia el contenido de {@code source} en {@code target}, omitiendo las entradas cuyo nombre empieza por un punto.
   */
  public static void copyFolder(final Path source, final Path target) throws IOException {
    // Mirrors the tree under target by relative path. The root itself goes through
    // preVisitDirectory too, so a source whose own name starts with "." copies nothing.
    Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

      @Override
      public FileVisitResult preVisitDirectory(final Path dir,
                                               final BasicFileAttributes attrs) throws IOException {
        // SKIP_SUBTREE drops the whole hidden directory, including every file and subdirectory
        // beneath it.
        if (dir.getFileName().toString().startsWith(".")) {
          return FileVisitResult.SKIP_SUBTREE;
        }
        // Resolving the relative path as a String lets source and target live on different
        // filesystem providers, where resolving a foreign Path would fail. For the root, the
        // relative path is empty and resolves to target itself.
        Files.createDirectories(target.resolve(source.relativize(dir).toString()));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(final Path file,
                                       final BasicFileAttributes attrs) throws IOException {
        if (file.getFileName().toString().startsWith(".")) {
          return FileVisitResult.CONTINUE;
        }
        // Without copy options Files.copy fails if the destination already exists; the caller here
        // always copies into a freshly created temp directory.
        Files.copy(file, target.resolve(source.relativize(file).toString()));
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
