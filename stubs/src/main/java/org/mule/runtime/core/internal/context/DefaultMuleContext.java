// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.config.bootstrap.BootstrapService;
import org.mule.runtime.core.api.config.bootstrap.BootstrapServiceDiscoverer;
import org.mule.runtime.core.api.config.bootstrap.PropertiesBootstrapService;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.extension.ExtensionManager;
import org.mule.runtime.core.api.lifecycle.LifecycleManager;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.connection.DefaultConnectionManager;
import org.mule.runtime.core.internal.el.DefaultExpressionManager;
import org.mule.runtime.core.internal.registry.DefaultRegistry;
import org.mule.runtime.module.extension.internal.client.DefaultExtensionsClient;
import org.mule.runtime.module.extension.internal.config.DefaultConfigurationProviderFactory;
import org.mule.runtime.module.extension.internal.config.DefaultExtensionDesignTimeResolversFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMuleContext implements MuleContext {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMuleContext.class);
  private static final String BOOTSTRAP_PROPERTIES = "META-INF/org/mule/runtime/core/config/registry-bootstrap.properties";

  private final MuleConfiguration configuration;
  private final ClassLoader executionClassLoader;
  private final DefaultCustomizationService customizationService = new DefaultCustomizationService();
  private final DefaultRegistry registry = new DefaultRegistry();
  private final Injector injector = this::injectFields;
  private BootstrapServiceDiscoverer bootstrapServiceDiscoverer = this::discoverBootstrapServices;
  private String currentPhase = "not in lifecycle";

  public DefaultMuleContext(MuleConfiguration configuration, ClassLoader executionClassLoader) {
    this.configuration = configuration;
    this.executionClassLoader = executionClassLoader;
  }

  public void initialise() throws MuleException {
    Map<String, Object> services = new LinkedHashMap<>();
    services.put("_muleRegistry", registry);
    services.put("_muleExpressionManager", new DefaultExpressionManager(registry));
    services.put("_muleConnectionManager", new DefaultConnectionManager());
    services.put("_defaultInMemoryObjectStore", new ConcurrentHashMap<>());
    services.put("_muleConfigurationProviderFactory", new DefaultConfigurationProviderFactory(this));
    services.put("_muleExtensionDesignTimeResolversFactory", new DefaultExtensionDesignTimeResolversFactory(this));
    services.put("extensions.client", new DefaultExtensionsClient(this));
    for (BootstrapService bootstrapService : bootstrapServiceDiscoverer.discover()) {
      Properties properties = bootstrapService.getProperties();
      for (String name : properties.stringPropertyNames()) {
        try {
          services.put(name, bootstrapService.instantiateClass(properties.getProperty(name)));
        } catch (Exception e) {
          throw new ConfigurationException(e);
        }
      }
    }
    customizationService.applyTo(services);
    services.forEach(registry::registerObject);
    for (Object object : lifecycleObjects()) {
      LifecycleUtils.initialiseIfNeeded(object, true, this);
    }
    currentPhase = "initialise";
  }

  @Override
  public void start() throws MuleException {
    for (Object object : lifecycleObjects()) {
      LifecycleUtils.startIfNeeded(object);
    }
    currentPhase = "start";
  }

  @Override
  public void stop() throws MuleException {
    List<Object> objects = lifecycleObjects();
    Collections.reverse(objects);
    for (Object object : objects) {
      LifecycleUtils.stopIfNeeded(object);
    }
    currentPhase = "stop";
  }

  @Override
  public void dispose() {
    List<Object> objects = lifecycleObjects();
    Collections.reverse(objects);
    objects.forEach(object -> LifecycleUtils.disposeIfNeeded(object, LOGGER));
    currentPhase = "dispose";
  }

  @Override
  public boolean isStarted() {
    return currentPhase.equals("start");
  }

  @Override
  public LifecycleManager getLifecycleManager() {
    return () -> currentPhase;
  }

  public boolean isInitialised() {
    return !currentPhase.equals("not in lifecycle");
  }

  public DefaultRegistry getRegistry() {
    return registry;
  }

  @Override
  public ExtensionManager getExtensionManager() {
    return registry.lookupByType(ExtensionManager.class).orElse(null);
  }

  @Override
  public ExpressionManager getExpressionManager() {
    return (ExpressionManager) registry.lookupByName("_muleExpressionManager").orElse(null);
  }

  @Override
  public MuleConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public Injector getInjector() {
    return injector;
  }

  @Override
  public ClassLoader getExecutionClassLoader() {
    return executionClassLoader;
  }

  @Override
  public CustomizationService getCustomizationService() {
    return customizationService;
  }

  @Override
  public BootstrapServiceDiscoverer getRegistryBootstrapServiceDiscoverer() {
    return bootstrapServiceDiscoverer;
  }

  @Override
  public void setBootstrapServiceDiscoverer(BootstrapServiceDiscoverer bootstrapServiceDiscoverer) {
    this.bootstrapServiceDiscoverer = bootstrapServiceDiscoverer;
  }

  private List<Object> lifecycleObjects() {
    List<Object> objects = registry.lookupObjects();
    objects.removeIf(object -> object == registry || object instanceof Service);
    return objects;
  }

  private List<BootstrapService> discoverBootstrapServices() {
    List<BootstrapService> bootstrapServices = new ArrayList<>();
    ClassLoader classLoader = DefaultMuleContext.class.getClassLoader();
    try {
      for (URL resource : Collections.list(classLoader.getResources(BOOTSTRAP_PROPERTIES))) {
        Properties properties = new Properties();
        try (InputStream stream = resource.openStream()) {
          properties.load(stream);
        }
        bootstrapServices.add(new PropertiesBootstrapService(classLoader, properties));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + BOOTSTRAP_PROPERTIES, e);
    }
    return bootstrapServices;
  }

  /**
   * Only fields marked with javax.inject.Inject are set, each with the first registry object
   * assignable to the field's type, and a field with no match keeps its value; unlike JSR-330
   * injection, which also covers annotated constructors and methods, this stub calls neither.
   */
  private <T> T injectFields(T object) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (field.isAnnotationPresent(Inject.class)) {
          registry.lookupByType(field.getType()).ifPresent(value -> setField(field, object, value));
        }
      }
    }
    return object;
  }

  private static void setField(Field field, Object object, Object value) {
    try {
      field.setAccessible(true);
      field.set(object, value);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new IllegalStateException("Cannot inject field " + field, e);
    }
  }
}
