/*
 * Customizes the default services of a Mule context through the CustomizationService: some
 * defaults are removed, some are replaced by null or no-op implementations, and the expression
 * manager is wrapped so it is only resolved on first use. executableMode, fixed in the
 * constructor, decides the path. Without it, streaming, queue, transaction, batch, serialization
 * and similar services are stubbed out or dropped; with it, they are kept and an EE streaming
 * manager is used. Services collected through addService are applied as overrides near the end of
 * configure, so they must be added before configure runs. A few services are registered outright,
 * the HTTP API delegate only when its class can be loaded and built.
 */
package org.mule.framework.internal.context;

import com.mulesoft.mule.runtime.core.api.streaming.EEStreamingManagerConfigurator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.framework.internal.context.config.NoOpFeatureFlaggingService;
import org.mule.framework.internal.context.memory.HeapNoPoolMemoryManagerService;
import org.mule.framework.internal.context.notification.NullNotificationDispatcher;
import org.mule.framework.internal.context.notification.NullNotificationListenerRegistry;
import org.mule.framework.internal.context.notification.NullServerNotificationManager;
import org.mule.framework.internal.context.registry.NoOpQueueManager;
import org.mule.framework.internal.el.LazyExtendedExpressionManagerDelegate;
import org.mule.framework.internal.profiling.NullProfilingService;
import org.mule.framework.internal.streaming.NullStreamingManager;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.CustomizationService.ServiceInterceptor;
import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.module.extension.api.runtime.compatibility.DefaultForwardCompatibilityHelper;

/**
 * Disables or replaces a number of default services of the mule context.
 */
public class MuleFrameworkServiceConfigurator implements ServiceConfigurator {

  public static final String EXTENSIONS_CLIENT = "extensions.client";
  /**
   * Also used by MuleFrameworkContextFactory, which strips this key from bootstrap service
   * properties in non-executable mode, besides the interceptor below removing the service.
   */
  public static final String EXTENSIONS_METHOD_EXECUTOR_GENERATOR = "extensions.methodExecutorGenerator";
  public static final String LOCAL_QUEUE_MANAGER_KEY = "_localQueueManager";
  public static final String XA_BTM_DB_DATA_SOURCE_DECORATOR = "db.bitronixdatasourcedecorator";
  public static final String XA_BTM_JMS_CONNECTION_FACTORY_DECORATOR = "jms.bitronixconnectionfactorydecorator";
  public static final String KRYO_OBJECT_SERIALIZER = "kryo.serializer";
  public static final String BATCH_LOCK_FACTORY = "batch.lock.factory";
  public static final String BATCH_BINDING_PROVIDER = "batch.binding.provider";
  public static final String BATCH_INSTANCE_STORE = "batch.instance.store";
  public static final String BATCH_QUEUE_MANAGER = "batch.queue.manager";
  public static final String BATCH_ENGINE = "batch.engine";
  public static final String BATCH_WORK_MANAGER = "batch.work.manager";
  public static final String BATCH_MANAGER = "batch.manager";
  public static final String TRACKING_INITIALIZATION = "_trackingInitialisation";
  public static final String HTTP_SERVICE_API_DELEGATE_CLASSNAME =
      "org.mule.runtime.http.support.api.HttpServiceApiDelegate";

  /**
   * Fixed at construction; configure reads it to choose which set of interceptions to register.
   */
  private final boolean executableMode;
  /**
   * Service id to implementation, turned into overrides when configure runs.
   */
  private final Map<String, Object> additionalServices;
  /**
   * Set by the in-memory object store interceptor and read by the persistent one, so both ids end
   * up with the same store object once the in-memory interceptor has run; until then it is null.
   */
  private Object defaultInMemoryObjectStore;

  public MuleFrameworkServiceConfigurator(boolean executableMode) {
    this.additionalServices = new HashMap<>();
    this.executableMode = executableMode;
  }

  @Override
  public void configure(CustomizationService customizationService) {
    // The default ExpressionManager is only resolved when first used.
    customizationService.interceptDefaultServiceImpl("_muleExpressionManager", serviceInterceptor -> {
      // The override is the delegate itself, so the id is bound at once while the real manager
      // stays unresolved.
      serviceInterceptor
          .overrideServiceImpl(new LazyExtendedExpressionManagerDelegate(new LazyValue<>(() -> {
            // Any failure, including the missing-implementation error thrown just below, is
            // wrapped again in a MuleRuntimeException when the lazy value is first computed, so
            // callers see it at the first expression use rather than at startup.
            try {
              return serviceInterceptor.getDefaultServiceImpl()
                  .map(ExtendedExpressionManager.class::cast)
                  .orElseThrow(() -> new MuleRuntimeException(I18nMessageFactory
                      .createStaticMessage("No implementation found for ExpressionManager")));
            } catch (Exception e) {
              throw new MuleRuntimeException(e);
            }
          })));
    });
    // Removed defaults leave nothing registered under their ids.
    customizationService.interceptDefaultServiceImpl("_muleInterceptorManager",
                                                     ServiceInterceptor::remove);
    customizationService.interceptDefaultServiceImpl("_muleExpressionLanguage",
                                                     ServiceInterceptor::remove);
    customizationService.interceptDefaultServiceImpl("_compatibilityPluginInstalled",
                                                     ServiceInterceptor::remove);
    // Notifications go to shared null singletons, so firing or listening does nothing.
    customizationService.interceptDefaultServiceImpl("_muleNotificationDispatcher",
                                                     s -> s.overrideServiceImpl(NullNotificationDispatcher.INSTANCE));
    customizationService.interceptDefaultServiceImpl("_muleNotificationListenerRegistry",
                                                     s -> s.overrideServiceImpl(NullNotificationListenerRegistry.INSTANCE));
    customizationService.interceptDefaultServiceImpl("_defaultInMemoryObjectStore",
                                                     serviceInterceptor -> {
                                                       // The default in-memory store is kept as is but
                                                       // captured; context configuration fails with a
                                                       // MuleRuntimeException if there is none.
                                                       defaultInMemoryObjectStore = serviceInterceptor.getDefaultServiceImpl()
                                                           .orElseThrow(() -> new MuleRuntimeException(I18nMessageFactory
                                                               .createStaticMessage("No implementation found for the in-memory ObjectStore")));
                                                       serviceInterceptor.overrideServiceImpl(defaultInMemoryObjectStore);
                                                     });
    // Points the persistent store id at the captured in-memory store, read from the field when
    // this interceptor runs; if it ran before the in-memory one, the value would be null.
    customizationService.interceptDefaultServiceImpl("_defaultPersistentObjectStore",
                                                     s -> s.overrideServiceImpl(defaultInMemoryObjectStore));
    customizationService.interceptDefaultServiceImpl("_mulePolicyManager",
                                                     ServiceInterceptor::remove);
    customizationService.interceptDefaultServiceImpl("_muleMemoryManagementService",
                                                     s -> s.overrideServiceImpl(new HeapNoPoolMemoryManagerService()));

    // Outside executable mode, profiling, streaming and queue management become null or no-op
    // services. Alerting, security, extensions client, method executor generator, transactions, XA
    // decorators, Kryo serializer, batch and tracking services are removed.
    if (!executableMode) {
      customizationService.interceptDefaultServiceImpl("_muleProfilingService",
                                                       s -> s.overrideServiceImpl(NullProfilingService.NULL_PROFILING_SERVICE_INSTANCE));
      customizationService.interceptDefaultServiceImpl("_muleAlertingSupport",
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(EXTENSIONS_CLIENT,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(EXTENSIONS_METHOD_EXECUTOR_GENERATOR,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl("_muleSecurityManager",
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl("_muleStreamingManager",
                                                       s -> s.overrideServiceImpl(NullStreamingManager.NULL_STREAMING_MANAGER_INSTANCE));
      customizationService.interceptDefaultServiceImpl("_muleStreamCloserService",
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl("_muleStreamingGhostBuster",
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl("_muleQueueManager",
                                                       s -> s.overrideServiceImpl(new NoOpQueueManager()));
      customizationService.interceptDefaultServiceImpl(LOCAL_QUEUE_MANAGER_KEY,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl("_muleTransactionFactoryLocator",
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(XA_BTM_DB_DATA_SOURCE_DECORATOR,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(XA_BTM_JMS_CONNECTION_FACTORY_DECORATOR,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(KRYO_OBJECT_SERIALIZER,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_LOCK_FACTORY,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_BINDING_PROVIDER,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_INSTANCE_STORE,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_QUEUE_MANAGER,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_ENGINE,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_WORK_MANAGER,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(BATCH_MANAGER,
                                                       ServiceInterceptor::remove);
      customizationService.interceptDefaultServiceImpl(TRACKING_INITIALIZATION,
                                                       ServiceInterceptor::remove);
    } else {
      // In executable mode only the streaming manager is swapped, for the EE one; the other
      // services in the branch above keep their defaults.
      customizationService.interceptDefaultServiceImpl("_muleStreamingManager",
                                                       s -> s.overrideServiceImpl(EEStreamingManagerConfigurator
                                                           .createEEStreamingManager()));
    }

    // Each addService entry becomes an override interceptor for its id, registered after the
    // built-in interceptions; entries added after configure has run are never applied.
    additionalServices.forEach((serviceId, serviceImpl) -> customizationService.interceptDefaultServiceImpl(serviceId,
                                                                                                             s -> s.overrideServiceImpl(serviceImpl)));
    // These three are registered as new services rather than intercepting an existing default.
    customizationService.registerCustomServiceImpl("_muleForwardCompatibilityHelper", new DefaultForwardCompatibilityHelper());
    customizationService.registerCustomServiceImpl("core.featureFlaggingService", new NoOpFeatureFlaggingService());
    customizationService.registerCustomServiceImpl("_serverNotificationManager",
                                                   NullServerNotificationManager.INSTANCE);
    // The HTTP service API delegate is optional: when its class is missing or cannot be built,
    // nothing is registered under _httpServiceApi.
    instantiateClassIfPossible(HTTP_SERVICE_API_DELEGATE_CLASSNAME)
        .ifPresent(service -> customizationService.registerCustomServiceImpl("_httpServiceApi",
                                                                             service));
  }

  /**
   * Loads the class with Class.forName and calls its public no-arg constructor; any exception,
   * such as ClassNotFoundException or NoSuchMethodException, yields an empty Optional instead.
   */
  private Optional<Object> instantiateClassIfPossible(String className) {
    try {
      return Optional.of(Class.forName(className)
          .getConstructor()
          .newInstance());
    } catch (Exception e) {
      return Optional.empty();
    }
  }

  /**
   * Register or override a new service
   */
  public void addService(String serviceId, Object serviceImpl) {
    // A duplicate id replaces the earlier value in the map, so only the last implementation given
    // for an id is used.
    additionalServices.put(serviceId, serviceImpl);
  }
}
