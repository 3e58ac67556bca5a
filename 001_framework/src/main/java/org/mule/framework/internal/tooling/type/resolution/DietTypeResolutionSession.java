/*
 * Resolves design-time metadata for one component of one extension: the metadata keys it offers,
 * and the input and output types it has for a given parameterization and optional configuration.
 * Each public call runs through the CloseChecker's lifecycle check and confirms that the
 * parameterization targets the session's component model. It then builds a storage id from the
 * parameterization cache id plus the config cache id, so results can be served from the shared
 * MetadataStorage. Live resolution switches the thread context class loader to the extension's
 * loader. It asks the MetadataMediator for input and output descriptors, merges in any type
 * overrides, and builds either a success or a partial failure. When the offline system property is
 * set, connection failures fall back to the static output types declared on the component model.
 */
package org.mule.framework.internal.tooling.type.resolution;

import static java.lang.String.format;
import static java.util.Optional.empty;
import static org.mule.framework.internal.util.MuleFrameworkUtils.getClassLoader;
import static org.mule.framework.internal.util.MuleFrameworkUtils.resolveConfiguration;
import static org.mule.runtime.api.metadata.resolving.FailureCode.INVALID_METADATA_KEY;
import static org.mule.runtime.api.metadata.resolving.MetadataFailure.Builder.newFailure;
import static org.mule.runtime.api.metadata.resolving.MetadataResult.failure;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorageId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;
import org.mule.framework.internal.tooling.type.override.enrichment.model.DefaultTypeOverrideKey;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.mule.framework.internal.util.CloseChecker;
import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeysContainer;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.metadata.descriptor.BaseInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.descriptor.InputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.OutputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ParameterMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.RouterInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ScopeInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.TypeMetadataDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.extension.api.declaration.type.ExtensionsTypeLoaderFactory;
import org.mule.runtime.extension.api.util.ExtensionModelUtils;
import org.mule.runtime.metadata.api.cache.ComponentParameterizationMetadataCacheIdGenerator;
import org.mule.runtime.metadata.api.cache.MetadataCacheId;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.extension.api.tooling.metadata.MetadataMediator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session bound to a single extension and component model. Both models, the mediator built from
 * that component model, and the extension class loader are fixed at construction and used by every
 * call.
 */
public class DietTypeResolutionSession implements InternalTypeResolutionSession {

  private static final Logger LOGGER = LoggerFactory.getLogger(DietTypeResolutionSession.class);

  /**
   * Guards the public entry points through withLifecycleCheck and is shut down by close(), so both
   * use the same lifecycle state.
   */
  private final CloseChecker closer;
  private final ExtensionModel extensionModel;
  private final ComponentModel componentModel;
  private final InternalMuleFramework mule;
  private final TypeOverridesRepository typeOverridesRepository;
  /**
   * Component-specific mediator obtained from the framework's own design-time resolvers factory;
   * it serves all key, input, output, scope and router metadata queries.
   */
  private final MetadataMediator mediator;
  /**
   * Type loader built over the extension class loader, so Java types are resolved against the
   * extension's classes; it is handed to every metadata context.
   */
  private final ClassTypeLoader typeLoader;
  /**
   * Class loader installed as the thread context class loader while connector resolvers run, and
   * restored in a finally block afterwards.
   */
  private final ClassLoader extensionClassLoader;
  /**
   * Shared storage behind both the computeIfAbsent lookups and the cache adapter given to
   * resolvers, scoped per config by MetadataStorageToCacheAdapter.
   */
  private final MetadataStorage metadataStorage;
  /**
   * Turns a parameterization into an optional cache id; when it yields none, results are resolved
   * live and not stored.
   */
  private final ComponentParameterizationMetadataCacheIdGenerator idGenerator;
  private final ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory;

  /**
   * Read once per session when it is built. Boolean.getBoolean is true only when the system
   * property equals "true", ignoring case. When set, connections are replaced by
   * OfflineConnectionManager and offline connection failures turn into fallback types.
   */
  private final boolean offlineMode = Boolean.getBoolean("mule.framework.typeResolution.offline");

  public DietTypeResolutionSession(InternalMuleFramework mule,
                                   ExtensionModel extensionModel,
                                   ComponentModel componentModel,
                                   ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory,
                                   TypeOverridesRepository typeOverridesRepository) {
    this.extensionModel = extensionModel;
    this.componentModel = componentModel;
    this.mule = mule;
    this.typeOverridesRepository = typeOverridesRepository;
    // The mediator comes from mule's factory, while the factory passed as a parameter is kept in a
    // field for parameter value resolvers and metadata contexts.
    this.mediator = mule.getExtensionDesignTimeResolversFactory().createMetadataMediator(componentModel);
    this.extensionClassLoader = getClassLoader(extensionModel);
    this.typeLoader = ExtensionsTypeLoaderFactory.getDefault().createTypeLoader(extensionClassLoader);
    this.metadataStorage = mule.getMetadataStorage();
    this.idGenerator = mule.getIdGenerator();
    this.extensionDesignTimeResolversFactory = extensionDesignTimeResolversFactory;
    // The simple class name is passed to the CloseChecker along with the framework instance.
    this.closer = new CloseChecker(DietTypeResolutionSession.class.getSimpleName(), mule);
  }

  /**
   * Resolves the keys live, with no storage lookup. The context is created before the class loader
   * switch, and the configuration is resolved lazily through a supplier only if the resolver asks
   * for it.
   */
  private MetadataResult<MetadataKeysContainer> doGetMetadataKeys(final ComponentParameterization<? extends ComponentModel> parameterization,
                                                                  Optional<ConfigurationHandler> configurationHandler) {
    MetadataContext context = createMetadataContext(configurationHandler);

    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(extensionClassLoader);
      // The parameter value resolver reads values from the parameterization against its own model,
      // which validateParameterization has already tied to componentModel.
      return mediator.getMetadataKeys(context,
                                      extensionDesignTimeResolversFactory
                                          .createParameterValueResolver(parameterization, parameterization.getModel(),
                                                                        () -> resolveConfiguration(configurationHandler)));
    } catch (MuleException e) {
      // MuleException is checked, so it is rethrown unchecked to fit the lambda and the storage
      // callback that call this method.
      throw new MuleRuntimeException(e);
    } finally {
      // Restoring in finally keeps the caller's class loader even when resolution throws, so the
      // extension loader never leaks into the calling thread.
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  /**
   * Returns the component's metadata keys, using stored results when the id generator can identify
   * the parameterization. An empty configurationHandler yields an empty config id, so config-less
   * results go under an id without one.
   */
  public MetadataResult<MetadataKeysContainer> getMetadataKeys(final ComponentParameterization<? extends ComponentModel> parameterization,
                                                               Optional<ConfigurationHandler> configurationHandler)
      throws MetadataResolvingException, ConnectionException {
    return closer.withLifecycleCheck((MetadataResultSupplier<MetadataKeysContainer>) () -> {

      // Fails with IllegalArgumentException before any lookup, so keys for a different component
      // are never stored under this session's ids.
      validateParameterization(parameterization);

      // The config cache id is part of the storage id, so the same parameterization under two
      // configs is stored as two entries.
      Optional<MetadataCacheId> configId =
          configurationHandler.flatMap(ch -> mule.getConfigIdGenerator().getConfigMetadataCacheId(ch.getName(), false));
      Optional<MetadataStorageId> storageId = idGenerator.getIdForMetadataKeys(parameterization)
          .map(cacheId -> DefaultMetadataStorageId.createFromCacheIdValueAndConfigId(configId, cacheId));

      if (storageId.isPresent()) {
        // The lambda wraps live resolution; the storage decides whether to use it or return an
        // existing entry. The result is kept as a SerializableMetadataKeyResult and converted back
        // on every return.
        SerializableMetadataKeyResult serializableResult = metadataStorage.computeIfAbsent(
                                                                                                                           storageId
                                                                                                                               .get(),
                                                                                                                           id -> new SerializableMetadataKeyResult(doGetMetadataKeys(parameterization,
                                                                                                                                                                                     configurationHandler)));

        return serializableResult.toKeysMetadataResult();
      } else {
        // No cache id was produced, so every call resolves again through the mediator.
        return doGetMetadataKeys(parameterization, configurationHandler);
      }
    });
  }

  /**
   * Looks up a registered configuration by name and delegates to the Optional overload, which runs
   * its own lifecycle check and validation. An unknown name raises IllegalArgumentException inside
   * the lifecycle-checked supplier.
   */
  public MetadataResult<MetadataKeysContainer> getMetadataKeys(final ComponentParameterization<? extends ComponentModel> parameterization,
                                                               final String configName)
      throws MetadataResolvingException, ConnectionException {
    return closer.withLifecycleCheck((MetadataResultSupplier<MetadataKeysContainer>) () -> {
      ConfigurationHandler configurationHandler = mule.getConfigurationHandler(configName)
          .orElseThrow(() -> new IllegalArgumentException(
                                                          format("No config with name '%s' is registered on this instance",
                                                                 configName)));
      return getMetadataKeys(parameterization, Optional.of(configurationHandler));
    });
  }

  /**
   * Resolves the component's input and output types. Stored results are used when the
   * parameterization has a component metadata cache id. The propagation context carries the scope
   * and router output contexts into doResolveComponentTypes and receives inner chain inputs back
   * from it.
   */
  @Override
  public <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(final ComponentParameterization<T> parameterization,
                                                                                                           final Optional<ConfigurationHandler> configurationHandler,
                                                                                                           final TypeResolutionPropagationContext typeResolutionPropagationContext,
                                                                                                           final TypeOverrideKey typeOverrideKey)
      throws MetadataResolvingException, ConnectionException {
    return closer.withLifecycleCheck((MetadataResultSupplier<ComponentMetadataTypesDescriptor>) () -> {
      validateParameterization(parameterization);

      Optional<MetadataCacheId> configId = configurationHandler
          .flatMap(ch -> mule.getConfigIdGenerator().getConfigMetadataCacheId(ch.getName(), false));
      // Uses getIdForComponentMetadata rather than the keys id, so type results and key results
      // get separate storage entries.
      Optional<MetadataStorageId> storageId = idGenerator.getIdForComponentMetadata(parameterization)
          .map(cacheId -> DefaultMetadataStorageId.createFromCacheIdValueAndConfigId(configId, cacheId));

      if (storageId.isPresent()) {
        // Stored as a serializable wrapper, so a failed result returned by doResolveComponentTypes
        // is kept as well. A later call with the same id gets that stored result back instead of a
        // new resolution.
        SerilizableComponentTypeResult serializableResult =
            metadataStorage
                .computeIfAbsent(storageId.get(),
                                 id -> new SerilizableComponentTypeResult(doResolveComponentTypes(parameterization,
                                                                                                  configurationHandler,
                                                                                                  typeResolutionPropagationContext,
                                                                                                  typeOverrideKey)));

        return serializableResult.toComponentTypesMetadataResult();
      } else {
        return doResolveComponentTypes(parameterization, configurationHandler, typeResolutionPropagationContext, typeOverrideKey);
      }

    });
  }

  /**
   * Name-based variant: resolves the named configuration, or throws IllegalArgumentException if it
   * is not registered, then delegates to the Optional overload.
   */
  @Override
  public <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(final ComponentParameterization<T> parameterization,
                                                                                                           final String configName,
                                                                                                           final TypeResolutionPropagationContext typeResolutionPropagationContext,
                                                                                                           final TypeOverrideKey typeOverrideKey)
      throws MetadataResolvingException, ConnectionException {
    return closer.withLifecycleCheck((MetadataResultSupplier<ComponentMetadataTypesDescriptor>) () -> {
      ConfigurationHandler configurationHandler = mule.getConfigurationHandler(configName)
          .orElseThrow(() -> new IllegalArgumentException(
                                                          format("No config with name '%s' is registered on this instance",
                                                                 configName)));
      return resolveComponentTypes(parameterization, Optional.of(configurationHandler), typeResolutionPropagationContext,
                                   typeOverrideKey);
    });
  }

  @Override
  public TypeOverrideKey createTypeOverrideKey(ComponentAst componentAst) {
    // The key wraps the component AST; typeOverridesRepository uses it to find the override
    // declaration for that component.
    return new DefaultTypeOverrideKey(componentAst);
  }

  /**
   * Does the live type resolution. First the metadata key is rebuilt from parameter values; then
   * input, then output are resolved under the extension class loader; then overrides are merged.
   * Key problems come back as INVALID_METADATA_KEY failures, and any exception during resolution
   * becomes a component failure. Exceptions are not propagated.
   */
  private <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> doResolveComponentTypes(final ComponentParameterization<T> parameterization,
                                                                                                              Optional<ConfigurationHandler> configurationHandler,
                                                                                                              final TypeResolutionPropagationContext typeResolutionPropagationContext,
                                                                                                              final TypeOverrideKey typeOverrideKey) {
    final MetadataKeyResult metadataKeyResult;
    try {
      // Parameters are re-keyed by (group name, parameter name) pairs so the declaration resolver
      // can find key parts by name. Collectors.toMap would throw on two entries with the same pair
      // of names.
      metadataKeyResult =
          new MetadataKeyDeclarationResolver(componentModel, parameterization.getParameters().entrySet().stream()
              .collect(Collectors.toMap(e -> new Pair<>(e.getKey().getFirst().getName(), e.getKey().getSecond().getName()),
                                        e -> e.getValue())),
                                             mule.getExpressionManager()).resolveKeyResult();
    } catch (ExpressionNotSupportedException e) {
      // Raised when a key part is an expression the resolver cannot evaluate at design time; the
      // failure is reported on the keys, not the component.
      return failure(newFailure(e).withFailureCode(INVALID_METADATA_KEY).onKeys());
    }
    // An incomplete key means some key parts have no value yet, so no resolver is invoked and the
    // partial reason is reported as the failure message.
    if (!metadataKeyResult.isComplete()) {
      return failure(newFailure().withMessage(metadataKeyResult.getPartialReason())
          .withFailureCode(INVALID_METADATA_KEY).onComponent());
    }
    final MetadataKey metadataKey = metadataKeyResult.getMetadataKey();
    LOGGER.debug("Invoking connector's component metadata resolver for component: {} with key: {}", componentModel.getName(),
                 metadataKey);

    final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      // Set before any connector resolver runs, so resolvers load classes through the extension's
      // loader.
      Thread.currentThread().setContextClassLoader(getClassLoader(extensionModel));

      // 1. Resolve component input metadata
      final MetadataContext inputMetadataContext =
          createMetadataContext(configurationHandler, empty(), empty());

      MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadata;

      // A scope is checked before a router, so a model reported as both takes the scope path.
      // Ordinary operations and sources use plain input metadata.
      if (ExtensionModelUtils.isScope(componentModel)) {
        inputMetadata = this.resolveScopeInput(typeResolutionPropagationContext, inputMetadataContext, metadataKey);
      } else if (ExtensionModelUtils.isRouter(componentModel)) {
        inputMetadata = this.resolveRouterInput(typeResolutionPropagationContext, inputMetadataContext, metadataKey);
      } else {
        inputMetadata = mediator.getInputMetadata(inputMetadataContext, metadataKey);
      }

      // 2. Build the Output Metadata Context, and resolve Output Metadata
      // descriptor
      MetadataContext outputMetadataContext = createMetadataContext(configurationHandler,
                                                                    typeResolutionPropagationContext.getScopeOutputMetadataContext(),
                                                                    typeResolutionPropagationContext
                                                                        .getRouterOutputMetadataContext());
      // The output context includes the propagated scope and router output contexts, so output
      // resolvers of scopes and routers can use the types their inner chains produced.
      MetadataResult<OutputMetadataDescriptor> outputMetadata =
          mediator.getOutputMetadata(outputMetadataContext, metadataKey);

      // Fetched after input and output resolution; an empty Optional still goes to
      // getComponentTypeOverride, and the override descriptor it returns is merged into successful
      // results.
      Optional<TypeOverrideDeclaration> typeOverride = typeOverridesRepository.getTypeOverride(typeOverrideKey);

      final MetadataResult<ComponentMetadataTypesDescriptor> collectMetadataResult =
          collectMetadata(inputMetadata, outputMetadata, typeOverridesRepository.getComponentTypeOverride(typeOverride),
                          typeOverride);
      // Fallback happens only when every failure carries exactly the offline connection message. A
      // mix with any other failure keeps the real result. The !isSuccess guard stops allMatch from
      // being true on an empty failure list.
      if (offlineMode) {
        boolean shouldRevertToFallbackType = !collectMetadataResult.isSuccess()
            && collectMetadataResult.getFailures().stream()
                .allMatch(mf -> (format("Failed to establish connection: %s: %s", OfflineModeConnectionException.class
                    .getSimpleName(), OfflineModeConnectionException.OFFLINE_CONNECTION_EXCEPTION_MESSAGE)).equals(mf.getMessage()));
        if (shouldRevertToFallbackType) {
          // Uses the static output and attributes types declared on the model, dropping everything
          // resolved dynamically. The cast requires componentModel to implement HasOutputModel.
          return createOfflineMetadataResult((HasOutputModel) componentModel);
        }
      }

      return collectMetadataResult;
    } catch (Exception e) {
      // The exception itself is checked here, not a cause; an OfflineModeConnectionException
      // wrapped in another exception takes the failure branch.
      if (offlineMode && e instanceof OfflineModeConnectionException) {
        return createOfflineMetadataResult((HasOutputModel) componentModel);
      } else {
        return failure(newFailure(e).onComponent());
      }
    } finally {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  /**
   * Builds a success holding only an output descriptor taken from the model's declared payload and
   * attribute types. No input descriptor is added.
   */
  private MetadataResult<ComponentMetadataTypesDescriptor> createOfflineMetadataResult(HasOutputModel compModel) {
    return MetadataResult.success(ComponentMetadataTypesDescriptor.builder()
        .keepNonDynamicMetadata(true)
        .withOutputMetadataDescriptor(OutputMetadataDescriptor.builder()
            .withReturnType(compModel.getOutput().getType())
            .withAttributesType(compModel.getOutputAttributes().getType())
            .build())
        .build());
  }

  /**
   * Scope input needs the message type the scope received, taken from the scope output context.
   * Without it the result is a component failure and the mediator is not called.
   */
  @SuppressWarnings("unchecked")
  private MetadataResult<ScopeInputMetadataDescriptor> resolveScopeInput(final TypeResolutionPropagationContext typeResolutionPropagationContext,
                                                                         final MetadataContext metadataContext,
                                                                         final MetadataKey metadataKey) {
    final Optional<ScopeOutputMetadataContext> scopeOutputMetadataContext =
        typeResolutionPropagationContext.getScopeOutputMetadataContext();

    if (!scopeOutputMetadataContext.isPresent()) {
      return MetadataResult.failure(MetadataFailure.Builder
          .newFailure()
          .withMessage("Cannot resolve scope input metadata without a scope output metadata context")
          .onComponent());
    }

    // The propagated parameter type resolver lets the scope's input resolvers use types computed
    // for earlier components.
    final MetadataResult<ScopeInputMetadataDescriptor> scopeInputMetadata = mediator.getScopeInputMetadata(metadataContext,
                                                                                                           metadataKey,
                                                                                                           scopeOutputMetadataContext
                                                                                                               .get()
                                                                                                               .getScopeInputMessageType(),
                                                                                                           typeResolutionPropagationContext
                                                                                                               .getPropagatedParameterTypeResolver());
    // Only successful descriptors are recorded on the shared propagation context through
    // setScopeInnerChainInput. A failure leaves whatever was there before.
    if (scopeInputMetadata.isSuccess()) {
      typeResolutionPropagationContext.setScopeInnerChainInput(scopeInputMetadata.get());
    }
    return scopeInputMetadata;
  }

  /**
   * Router counterpart of resolveScopeInput. It needs the router output context for the incoming
   * message type and records a successful descriptor through setRouterInnerChainInput.
   */
  private MetadataResult<RouterInputMetadataDescriptor> resolveRouterInput(final TypeResolutionPropagationContext typeResolutionPropagationContext,
                                                                          final MetadataContext metadataContext,
                                                                          final MetadataKey metadataKey) {
    final Optional<RouterOutputMetadataContext> routerOutputMetadataContext =
        typeResolutionPropagationContext.getRouterOutputMetadataContext();

    if (!routerOutputMetadataContext.isPresent()) {
      return MetadataResult.failure(MetadataFailure.Builder
          .newFailure()
          .withMessage("Cannot resolve router input metadata without a router output metadata context")
          .onComponent());
    }

    final MetadataResult<RouterInputMetadataDescriptor> routerInputMetadata =
        mediator.getRouterInputMetadata(metadataContext,
                                        metadataKey,
                                        routerOutputMetadataContext
                                            .get()
                                            .getRouterInputMessageType(),
                                        typeResolutionPropagationContext.getPropagatedParameterTypeResolver());
    if (routerInputMetadata.isSuccess()) {
      typeResolutionPropagationContext.setRouterInnerChainInput(routerInputMetadata.get());
    }
    return routerInputMetadata;
  }

  /**
   * Chooses between full success, success thanks to static or overridden types, and a partial
   * failure. Example: a failed input result whose only dynamic parameter has an override, with
   * successful output, counts as all fixed and returns a success.
   */
  private MetadataResult<ComponentMetadataTypesDescriptor> collectMetadata(MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                                           MetadataResult<OutputMetadataDescriptor> outputMetadataResult,
                                                                           ComponentMetadataTypesDescriptor overrideTypesDescriptor,
                                                                           Optional<TypeOverrideDeclaration> typeOverrides) {
    if (isFullMetadataSuccess(inputMetadataResult, outputMetadataResult)) {
      // Overrides are merged only on success paths; buildFailureResult never applies them.
      return MetadataResult.success(buildMergedDescriptor(inputMetadataResult, outputMetadataResult, overrideTypesDescriptor));
    }

    // Runs only when input or output failed. Each of parameters, attributes and payload is checked
    // for whether it still has a usable type despite the failure.
    FixedFlags fixed = computeFixedFlags(inputMetadataResult, outputMetadataResult, typeOverrides);

    if (fixed.allFixed()) {
      return MetadataResult.success(buildMergedDescriptor(inputMetadataResult, outputMetadataResult, overrideTypesDescriptor));
    }

    return buildFailureResult(fixed, inputMetadataResult, outputMetadataResult);
  }

  /**
   * A null output result counts as success, so a missing output never blocks a full success by
   * itself.
   */
  private static boolean isFullMetadataSuccess(MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                               MetadataResult<OutputMetadataDescriptor> outputMetadataResult) {
    return inputMetadataResult.isSuccess() && (outputMetadataResult == null || outputMetadataResult.isSuccess());
  }

  /**
   * Starts from the resolved input descriptor and, when present, the output descriptor, then lets
   * mergeDescriptors replace them with override types.
   */
  private ComponentMetadataTypesDescriptor buildMergedDescriptor(MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                                 MetadataResult<OutputMetadataDescriptor> outputMetadataResult,
                                                                 ComponentMetadataTypesDescriptor overrideTypesDescriptor) {
    ComponentMetadataTypesDescriptor.ComponentMetadataTypesDescriptorBuilder builder =
        ComponentMetadataTypesDescriptor.builder()
            .keepNonDynamicMetadata(true)
            .withInputMetadataDescriptor(inputMetadataResult.get());
    if (outputMetadataResult != null) {
      builder.withOutputMetadataDescriptor(outputMetadataResult.get());
    }
    return mergeDescriptors(builder.build(), overrideTypesDescriptor);
  }

  /**
   * Without an output result both output flags start true. With a non-null result they start true
   * only when the result carries a descriptor.
   */
  private FixedFlags computeFixedFlags(MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                       MetadataResult<OutputMetadataDescriptor> outputMetadataResult,
                                       Optional<TypeOverrideDeclaration> typeOverrides) {
    boolean parametersFixed = computeParametersFixed(inputMetadataResult, typeOverrides);
    boolean attributesFixed = outputMetadataResult == null || outputMetadataResult.get() != null;
    boolean payloadFixed = outputMetadataResult == null || outputMetadataResult.get() != null;

    // A failed output result with a descriptor is judged part by part. Each part counts as fixed
    // when its descriptor is not dynamic or when the override declares a type for that part.
    if (outputMetadataResult != null && !outputMetadataResult.isSuccess() && outputMetadataResult.get() != null) {
      TypeMetadataDescriptor attributeDescriptor = outputMetadataResult.get().getAttributesMetadata();
      TypeMetadataDescriptor payloadDescriptor = outputMetadataResult.get().getPayloadMetadata();
      attributesFixed = !attributeDescriptor.isDynamic()
          || typeOverrides.map(override -> override.getOutputAttributesType().isPresent()).orElse(false);
      payloadFixed = !payloadDescriptor.isDynamic()
          || typeOverrides.map(override -> override.getOutputPayloadType().isPresent()).orElse(false);
    }

    return new FixedFlags(parametersFixed, attributesFixed, payloadFixed);
  }

  /**
   * Without an input descriptor nothing can be fixed. A successful input is always fixed.
   * Otherwise each parameter is checked against the overrides.
   */
  private static boolean computeParametersFixed(MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                Optional<TypeOverrideDeclaration> typeOverrides) {
    if (inputMetadataResult.get() == null) {
      return false;
    }
    if (inputMetadataResult.isSuccess()) {
      return true;
    }
    return inputParametersAreFixedConsideringOverrides(inputMetadataResult, typeOverrides);
  }

  /**
   * Records which of the three type groups can be trusted after a partial failure. allFixed
   * requires all three.
   */
  private static final class FixedFlags {

    final boolean parametersFixed;
    final boolean attributesFixed;
    final boolean payloadFixed;

    FixedFlags(boolean parametersFixed, boolean attributesFixed, boolean payloadFixed) {
      this.parametersFixed = parametersFixed;
      this.attributesFixed = attributesFixed;
      this.payloadFixed = payloadFixed;
    }

    boolean allFixed() {
      return parametersFixed && attributesFixed && payloadFixed;
    }
  }

  /**
   * Returns a failure that still carries whatever part of the descriptor is fixed, along with the
   * failures of the parts that are not.
   */
  private MetadataResult<ComponentMetadataTypesDescriptor> buildFailureResult(FixedFlags fixed,
                                                                              MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                                              MetadataResult<OutputMetadataDescriptor> outputMetadataResult) {
    ComponentMetadataTypesDescriptor result = buildPartialDescriptor(fixed, inputMetadataResult, outputMetadataResult);
    List<MetadataFailure> failures = collectFailures(fixed, inputMetadataResult, outputMetadataResult);
    return MetadataResult.failure(result, failures);
  }

  /**
   * Returns at most one side. When parameters are fixed only the input descriptor is kept, even if
   * the output is fixed too. When neither side qualifies the result is null, and the failure
   * carries no descriptor.
   */
  private static ComponentMetadataTypesDescriptor buildPartialDescriptor(FixedFlags fixed,
                                                                         MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                                         MetadataResult<OutputMetadataDescriptor> outputMetadataResult) {
    if (fixed.parametersFixed) {
      return ComponentMetadataTypesDescriptor.builder()
          .keepNonDynamicMetadata(true)
          .withInputMetadataDescriptor(inputMetadataResult.get())
          .build();
    }
    // The null check matters because both output flags are true when there is no output result;
    // without it a missing output would reach outputMetadataResult.get().
    if (fixed.attributesFixed && fixed.payloadFixed && outputMetadataResult != null) {
      return ComponentMetadataTypesDescriptor.builder()
          .keepNonDynamicMetadata(true)
          .withOutputMetadataDescriptor(outputMetadataResult.get())
          .build();
    }
    return null;
  }

  /**
   * Failures are added per unfixed group. Output failures are added once even if only attributes
   * or only payload are unfixed. When outputMetadataResult is null both output flags are true, so
   * that branch is never reached with a null result.
   */
  private static List<MetadataFailure> collectFailures(FixedFlags fixed,
                                                       MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                       MetadataResult<OutputMetadataDescriptor> outputMetadataResult) {
    List<MetadataFailure> failures = new ArrayList<>();
    if (!fixed.parametersFixed) {
      failures.addAll(inputMetadataResult.getFailures());
    }
    if (!fixed.attributesFixed || !fixed.payloadFixed) {
      failures.addAll(outputMetadataResult.getFailures());
    }
    return failures;
  }

  /**
   * All parameters must pass: each one is either not dynamic or has an override type registered
   * under its name. Example: a static 'path' and a dynamic 'body' pass only if the override
   * declares a type for 'body'.
   */
  private static boolean inputParametersAreFixedConsideringOverrides(MetadataResult<? extends BaseInputMetadataDescriptor> inputMetadataResult,
                                                                     Optional<TypeOverrideDeclaration> typeOverrides) {
    return inputMetadataResult.get().getAllParameters().values().stream().allMatch(param -> {
      return !param.isDynamic() || typeOverrides.map(override -> override.getParameterType(param.getName()).isPresent())
          .orElse(false);
    });
  }

  /**
   * Builds a new descriptor from plain types in which override entries take precedence. Dynamic
   * flags and other per-parameter details of the resolved descriptor are not carried into it.
   */
  private ComponentMetadataTypesDescriptor mergeDescriptors(ComponentMetadataTypesDescriptor withoutOverrides,
                                                            ComponentMetadataTypesDescriptor overrides) {
    ComponentMetadataTypesDescriptor.ComponentMetadataTypesDescriptorBuilder builder =
        ComponentMetadataTypesDescriptor.builder();

    builder.keepNonDynamicMetadata(true);
    builder.withInputMetadataDescriptor(mergeInputs(withoutOverrides.getInputMetadata(), overrides.getInputMetadata()));
    builder.withOutputMetadataDescriptor(mergeOutputs(withoutOverrides.getOutputMetadata(),
                                                      withoutOverrides.getOutputAttributesMetadata(),
                                                      overrides.getOutputMetadata(), overrides.getOutputAttributesMetadata()));

    return builder.build();
  }

  /**
   * Each part picks the override first, then the resolved type, then null. Example: payload
   * override Number with resolved String gives Number, while attributes with no override keep
   * their resolved type.
   */
  private OutputMetadataDescriptor mergeOutputs(Optional<MetadataType> outputWithoutOverride,
                                                Optional<MetadataType> attributesWithoutOverride,
                                                Optional<MetadataType> outputOverride,
                                                Optional<MetadataType> attributesOverride) {

    OutputMetadataDescriptor.OutputMetadataDescriptorBuilder builder = OutputMetadataDescriptor.builder();

    builder.withReturnType(outputOverride.orElse(outputWithoutOverride.orElse(null)));
    builder.withAttributesType(attributesOverride.orElse(attributesWithoutOverride.orElse(null)));

    return builder.build();
  }

  private InputMetadataDescriptor mergeInputs(Map<String, MetadataType> withoutOverrides,
                                              Map<String, MetadataType> overrides) {
    InputMetadataDescriptor.InputMetadataDescriptorBuilder builder = InputMetadataDescriptor.builder();

    // Copies the resolved types and then lays the overrides on top. Example: resolved {a: String,
    // b: Any} with override {b: Number} gives {a: String, b: Number}; override names that were
    // never resolved are added too.
    Map<String, MetadataType> merged = new HashMap<>(withoutOverrides);
    merged.putAll(overrides);

    merged.forEach((name, metadataType) -> {
      // Each parameter descriptor is rebuilt with only its name and type.
      ParameterMetadataDescriptor descriptor = ParameterMetadataDescriptor
          .builder(name)
          .withType(metadataType)
          .build();
      builder.withParameter(name, descriptor);
    });

    return builder.build();
  }

  /**
   * Builds a context whose configuration is resolved lazily, whose cache is the shared storage
   * scoped to the config id, and whose type loader is the extension's. Scope and router output
   * contexts are passed as given.
   */
  private MetadataContext createMetadataContext(Optional<ConfigurationHandler> configurationHandler,
                                                Optional<ScopeOutputMetadataContext> scopeOutputMetadataContext,
                                                Optional<RouterOutputMetadataContext> routerOutputMetadataContext) {

    Optional<MetadataCacheId> configId =
        configurationHandler.flatMap(ch -> mule.getConfigIdGenerator().getConfigMetadataCacheId(ch.getName(), false));
    // Cache entries written by resolvers go to the same MetadataStorage, under the config's cache
    // id when one exists.
    MetadataStorageToCacheAdapter metadataCacheAdapter = new MetadataStorageToCacheAdapter(metadataStorage, configId);

    return extensionDesignTimeResolversFactory
        .createMetadataContext(() -> resolveConfiguration(configurationHandler), wrapConnectionManager(),
                               metadataCacheAdapter, typeLoader, scopeOutputMetadataContext, routerOutputMetadataContext);
  }

  /**
   * In offline mode a new OfflineConnectionManager is created for each context, in place of the
   * framework's shared connection manager.
   */
  private ConnectionManager wrapConnectionManager() {
    if (offlineMode) {
      return new OfflineConnectionManager();
    }
    return mule.getConnectionManager();
  }

  /**
   * Shortcut for contexts that need no scope or router output, as used for key resolution.
   */
  private MetadataContext createMetadataContext(Optional<ConfigurationHandler> configurationHandler) {
    return createMetadataContext(configurationHandler, empty(), empty());
  }

  private <T extends ComponentModel> void validateParameterization(final ComponentParameterization<T> parameterization) {
    // Compares by reference, so an equal but separate model instance is also rejected.
    if (parameterization.getModel() != componentModel) {
      throw new IllegalArgumentException("Supplied parameterization points to a ComponentModel different than the one supplied upon creation of this session");
    }
  }

  @Override
  public void close() {
    closer.close();
  }

  // Lets the lifecycle-checked lambdas throw the checked metadata exceptions, wrapping them when invoked as a Supplier
  @FunctionalInterface
  private interface MetadataResultSupplier<R> extends Supplier<MetadataResult<R>> {

    /**
     * Satisfies Supplier by calling doGet and rethrowing its checked metadata and connection
     * exceptions as MuleRuntimeException.
     */
    @Override
    default MetadataResult<R> get() {
      try {
        return doGet();
      } catch (MetadataResolvingException | ConnectionException e) {
        throw new MuleRuntimeException(e);
      }
    }

    /**
     * Body supplied by each lambda; it may throw MetadataResolvingException or ConnectionException
     * directly.
     */
    MetadataResult<R> doGet() throws MetadataResolvingException, ConnectionException;
  }
}
