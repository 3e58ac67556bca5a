/*
 * Builds a MuleContext from an ordered list of configuration builders that all feed one shared
 * MuleFrameworkServiceConfigurator. createMuleContext creates that configurator and the context
 * builder, then hands the builders to DefaultMuleContextFactory. While the context is configured,
 * the anonymous builders add the context configuration, a ConfigurationHandlerRegistry and an
 * extension manager to the configurator. Bootstrap properties files found in extension class
 * loaders but not in the container class loader are read up front. They are appended to the
 * context's own bootstrap services, which lose their method executor generator entry outside
 * executable mode.
 */
package org.mule.framework.internal.context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.framework.internal.extension.config.ConfigurationHandlerRegistry;
import org.mule.framework.internal.service.ConfigurationPropertiesDelegator;
import org.mule.framework.internal.service.noop.MuleFrameworkClassloaderRepository;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.util.IOUtils;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationBuilder;
import org.mule.runtime.core.api.config.DefaultMuleConfiguration;
import org.mule.runtime.core.api.config.bootstrap.BootstrapService;
import org.mule.runtime.core.api.config.bootstrap.BootstrapServiceDiscoverer;
import org.mule.runtime.core.api.config.bootstrap.PropertiesBootstrapService;
import org.mule.runtime.core.api.config.builders.AbstractConfigurationBuilder;
import org.mule.runtime.core.api.context.DefaultMuleContextFactory;
import org.mule.runtime.core.api.context.MuleContextBuilder;
import org.mule.runtime.core.api.extension.ExtensionManager;
import org.mule.runtime.extension.api.property.ClassLoaderModelProperty;
import org.mule.runtime.module.artifact.activation.api.service.config.ContainerServiceConfigurator;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.extension.api.manager.DefaultExtensionManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleFrameworkContextFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleFrameworkContextFactory.class);
  /**
   * Looked up through each extension class loader and through the container class loader; only
   * copies the container cannot see become extra bootstrap services.
   */
  public static final String BOOTSTRAP_PROPERTIES = "META-INF/org/mule/runtime/core/config/registry-bootstrap.properties";

  /**
   * Replaced on every createMuleContext call. The anonymous builders read this field when their
   * doConfigure runs instead of capturing it, so they add to whichever configurator it holds at
   * that moment.
   */
  private MuleFrameworkServiceConfigurator serviceConfigurator;

  public MuleContext createMuleContext(ArtifactType artifactType,
                                       List<Service> services,
                                       Optional<Path> workingDirectory,
                                       Set<ExtensionModel> extensionModels,
                                       ClassLoader classLoader,
                                       boolean executableMode)
      throws MuleException {
    // Carries the shared configurator and goes last in the builder list, after the builders that
    // add services to it; the configurator only applies entries already in its map when its
    // configure runs.
    ConfigurationBuilder baseConfigurationBuilder = ConfigurationBuilder.getMinimalConfigurationBuilder();

    serviceConfigurator = new MuleFrameworkServiceConfigurator(executableMode);
    baseConfigurationBuilder.addServiceConfigurator(serviceConfigurator);
    serviceConfigurator.addService("_muleConfigurationAttributesResolver",
                                   new ConfigurationPropertiesDelegator());
    if (executableMode) {
      serviceConfigurator
          .addService("_muleClassLoaderRepository", new MuleFrameworkClassloaderRepository());
    }
    // Maps between the two ArtifactType enums by constant name; valueOf throws
    // IllegalArgumentException for a name with no matching constant.
    MuleContextBuilder muleCtxBuilder =
        MuleContextBuilder.builder(org.mule.runtime.core.api.config.bootstrap.ArtifactType.valueOf(artifactType.name()));
    DefaultMuleConfiguration muleConfiguration = new DefaultMuleConfiguration(false);
    // Without a given path, each context gets its own relative directory such as ./.mule-<random
    // UUID> in the current directory.
    muleConfiguration.setWorkingDirectory(workingDirectory
        .map(Path::toString)
        .orElseGet(() -> "./.mule-" + UUID.randomUUID()));
    muleCtxBuilder.setMuleConfiguration(muleConfiguration);
    muleCtxBuilder.setFeatureFlaggingService(Optional.empty());
    muleCtxBuilder.setExecutionClassLoader(classLoader);

    // bootstrapServiceDiscovererConfigurationBuilder runs while this list is built, before the
    // factory is called, so an unreadable bootstrap file fails here with DefaultMuleException.
    return new DefaultMuleContextFactory()
        .createMuleContext(Arrays.asList(serviceConfigurationBuilder(services),
                                         configurationRegistrationConfigurationBuilder(),
                                         configurationHandlerRegistryBuilder(),
                                         extensionRegistrationConfigurationBuilder(extensionModels),
                                         bootstrapServiceDiscovererConfigurationBuilder(extensionModels, executableMode),
                                         baseConfigurationBuilder),
                           muleCtxBuilder);
  }

  private ConfigurationBuilder serviceConfigurationBuilder(List<Service> services) {
    return new AbstractConfigurationBuilder() {

      @Override
      protected void doConfigure(MuleContext muleContext) {
        new ContainerServiceConfigurator(services)
            .configure(muleContext.getCustomizationService());
      }
    };
  }

  private ConfigurationBuilder extensionRegistrationConfigurationBuilder(Set<ExtensionModel> extensionModels) {
    return new AbstractConfigurationBuilder() {

      @Override
      protected void doConfigure(MuleContext muleContext) {
        // A new extension manager is made for this context and exposed as a service before the
        // extension models are registered on it.
        DefaultExtensionManagerFactory extensionManagerFactory = new DefaultExtensionManagerFactory();
        ExtensionManager extensionManager = extensionManagerFactory.create(muleContext);
        serviceConfigurator.addService("_muleExtensionManager", extensionManager);
        extensionModels.forEach(extensionManager::registerExtension);
      }
    };
  }

  private ConfigurationBuilder configurationRegistrationConfigurationBuilder() {
    return new AbstractConfigurationBuilder() {

      @Override
      protected void doConfigure(MuleContext muleContext) {
        serviceConfigurator.addService("_muleConfiguration", muleContext.getConfiguration());
      }
    };
  }

  private ConfigurationBuilder configurationHandlerRegistryBuilder() {
    return new AbstractConfigurationBuilder() {

      @Override
      protected void doConfigure(MuleContext muleContext) {
        serviceConfigurator
            .addService(ConfigurationHandlerRegistry.class.getName(), new ConfigurationHandlerRegistry());
      }
    };
  }

  private ConfigurationBuilder bootstrapServiceDiscovererConfigurationBuilder(Set<ExtensionModel> extensionModels,
                                                                              boolean executableMode)
      throws MuleException {
    // Only models whose ClassLoaderModelProperty holds a MuleArtifactClassLoader are scanned; an
    // empty result adds no bootstrap services.
    List<ClassLoader> classLoaders = extensionModels.stream()
        .map(em -> em.getModelProperty(ClassLoaderModelProperty.class))
        .filter(Optional::isPresent)
        .map(mp -> mp.get().getClassLoader())
        .filter(MuleArtifactClassLoader.class::isInstance)
        .collect(Collectors.toList());

    List<BootstrapService> bootstrapServices = new ArrayList<>();

    for (ClassLoader classLoader : classLoaders) {
      try {
        Enumeration<URL> resources = classLoader.getResources(BOOTSTRAP_PROPERTIES);
        // Files visible to the class loader that loaded ClassLoaderModelProperty count as the
        // container's and are skipped, keeping only files the artifact adds. For example, if the
        // artifact loader returns URLs A and B and the container returns A, only B is loaded.
        Set<URL> fromContainer = new HashSet<>(Collections.list(ClassLoaderModelProperty.class.getClassLoader()
            .getResources(BOOTSTRAP_PROPERTIES)));
        while (resources.hasMoreElements()) {
          URL localResource = resources.nextElement();
          if (!fromContainer.contains(localResource)) {
            LOGGER.debug("Creating PropertiesBootstrapService from properties file: {}", localResource);

            Properties properties = new Properties();
            try (InputStream localResourceStream = IOUtils.getInputStreamWithCacheControl(localResource)) {
              properties.load(localResourceStream);
            }
            // Each service is tied to the artifact class loader that found its file.
            bootstrapServices.add(new PropertiesBootstrapService(classLoader, properties));
          }
        }
      } catch (IOException e) {
        throw new DefaultMuleException(e);
      }
    }

    return new AbstractConfigurationBuilder() {

      @Override
      protected void doConfigure(MuleContext muleContext) {
        // The context's existing discoverer is captured when this builder runs and is called again
        // on every discover, so results are that discoverer's services followed by the extension
        // ones.
        BootstrapServiceDiscoverer originalDiscoverer = muleContext.getRegistryBootstrapServiceDiscoverer();
        muleContext
            .setBootstrapServiceDiscoverer(() -> joinServices(originalDiscoverer.discover(), bootstrapServices, executableMode));
      }
    };
  }

  private List<BootstrapService> joinServices(List<BootstrapService> originalServices,
                                              List<BootstrapService> additionalServices, boolean executableMode) {
    // Only the original services lose the method executor generator key; those read from extension
    // files keep every entry.
    if (!executableMode) {
      originalServices.forEach(s -> s.getProperties()
          .remove(MuleFrameworkServiceConfigurator.EXTENSIONS_METHOD_EXECUTOR_GENERATOR));
    }
    return Stream.concat(originalServices.stream(), additionalServices.stream()).collect(Collectors.toList());
  }
}
