/*
 * Exposes design-time tooling on top of a running InternalMuleFramework: connectivity tests, type
 * resolution and propagation sessions, value provider and sample data sessions, DataWeave-style
 * binding maps, metadata cache eviction and extension icons. Every public operation is wrapped in
 * the shared CloseChecker's withLifecycleCheck, and close() is handed to that same checker. The
 * types catalog and the type overrides are loaded once from "application-types.xml" when the
 * object is built, and are then shared by every type resolution and type propagation session. The
 * icon session is built lazily on first use.
 */
package org.mule.framework.internal.tooling;

import com.mulesoft.mule.framework.api.tooling.MuleToolingFramework;
import com.mulesoft.mule.framework.api.tooling.icon.IconsResult;
import com.mulesoft.mule.framework.api.tooling.sample.data.SampleDataSession;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationSession;
import com.mulesoft.mule.framework.api.tooling.type.resolution.TypeResolutionSession;
import com.mulesoft.mule.framework.api.tooling.value.ValueProviderSession;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.config.InternalConfigurationHandler;
import org.mule.framework.internal.tooling.connectivity.ConnectivityTestCommand;
import org.mule.framework.internal.tooling.icon.IconSession;
import org.mule.framework.internal.tooling.sample.data.DietSampleDataSession;
import org.mule.framework.internal.tooling.type.bindings.BindingsResolver;
import org.mule.framework.internal.tooling.type.catalog.TypesCatalogHelper;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;
import org.mule.framework.internal.tooling.type.override.TypeOverridesHelper;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.mule.framework.internal.tooling.type.propagation.cfg.CFGTypePropagationSession;
import org.mule.framework.internal.tooling.type.resolution.DietTypeResolutionSession;
import org.mule.framework.internal.tooling.value.DietValueProviderSession;
import org.mule.framework.internal.util.CloseChecker;
import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.metadata.api.cache.MetadataCacheId;
import org.mule.runtime.module.artifact.api.classloader.RegionClassLoader;

public class DietToolingFramework implements MuleToolingFramework {

  /**
   * Lifecycle guard shared by all public methods; it is named after this class and tied to the
   * wrapped mule instance.
   */
  private final CloseChecker closer;
  private final InternalMuleFramework mule;

  /**
   * A single stateless-by-use command instance is reused by both testConnectivity overloads.
   */
  private final ConnectivityTestCommand connectivityTestCommand = new ConnectivityTestCommand();

  /**
   * Backed by a LazyValue, so the IconSession and its dependency list are only resolved on the
   * first getIconsFor call.
   */
  private final Supplier<IconSession> iconSession;
  private final BindingsResolver bindingsResolver;
  private final TypesCatalog typesCatalog;
  private final TypeOverridesRepository typeOverridesRepository;

  public DietToolingFramework(final InternalMuleFramework mule) {
    this.mule = mule;
    // The cast assumes the execution class loader is a RegionClassLoader; because it sits inside
    // the lazy supplier, a mismatch surfaces on the first icon request rather than at
    // construction.
    this.iconSession =
        new LazyValue<>(
            () ->
                new IconSession(
                    ((RegionClassLoader) mule.getExecutionClassLoader())
                        .getArtifactDescriptor()
                        .getClassLoaderConfiguration()
                        .getDependencies()));
    bindingsResolver = new BindingsResolver(mule.getExtensionModels());
    closer = new CloseChecker("DietToolingFramework", mule);
    // Must be assigned before the next statement, because loading the overrides takes the catalog
    // as an argument.
    typesCatalog = TypesCatalogHelper.loadTypesCatalog("application-types.xml", mule);
    typeOverridesRepository =
        TypeOverridesHelper.loadTypeOverrides("application-types.xml", mule, typesCatalog);
  }

  @Override
  public ConnectionValidationResult testConnectivity(
      final ExtensionModel extensionModel,
      final ComponentParameterization<ConnectionProviderModel> parameterization) {
    return closer.withLifecycleCheck(
        () -> {
          // Remember the caller's context class loader so the finally block can put it back.
          final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
          try {
            // Run the test with the extension's own class loader as context loader, so code in the
            // extension that looks up classes through the thread sees its own classes.
            Thread.currentThread()
                .setContextClassLoader(MuleFrameworkUtils.getClassLoader(extensionModel));
            return connectivityTestCommand.execute(
                extensionModel,
                parameterization,
                mule.getMuleContext(),
                mule.getExtensionDesignTimeResolversFactory());
          } catch (Exception e) {
            // Any failure, checked or unchecked, is rethrown wrapped in MuleRuntimeException.
            throw new MuleRuntimeException(e);
          } finally {
            // Restored on success and on failure, so the pooled or caller thread is never left
            // pointing at the extension's class loader.
            Thread.currentThread().setContextClassLoader(tccl);
          }
        });
  }

  @Override
  public ConnectionValidationResult testConnectivity(final String configName) {
    return closer.withLifecycleCheck(
        () -> {
          // An unknown config name fails fast with IllegalArgumentException; this and the two
          // checks below run outside the try, so they are not wrapped in MuleRuntimeException.
          final InternalConfigurationHandler configurationHandler =
              MuleFrameworkUtils.asInternal(mule.getConfigurationHandler(configName)
                  .orElseThrow(
                      () ->
                          new IllegalArgumentException(
                              String.format(
                                  "No config with name '%s' is registered on this instance",
                                  configName))));
          // Checked before the configuration instance is resolved, so unsupported configs never
          // trigger provider resolution.
          if (!supportsTestConnectivity(configurationHandler)) {
            throw new UnsupportedOperationException(
                String.format(
                    "Connectivity testing is not supported on config '%s'", configName));
          }
          // Resolves the configuration instance for CoreEvent.nullEvent() and takes its connection
          // provider; an instance without one yields IllegalArgumentException.
          final ConnectionProvider connectionProvider =
              configurationHandler
                  .getConfigurationProvider()
                  .get(CoreEvent.nullEvent())
                  .getConnectionProvider()
                  .orElseThrow(
                      () ->
                          new IllegalArgumentException(
                              String.format(
                                  "No connection provider has been registered for config '%s'",
                                  configName)));
          // Same save, switch and restore of the context class loader as the overload above, using
          // the extension model of the config's provider.
          final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
          try {
            Thread.currentThread()
                .setContextClassLoader(
                    MuleFrameworkUtils.getClassLoader(
                        configurationHandler.getConfigurationProvider().getExtensionModel()));
            return connectivityTestCommand.execute(
                connectionProvider, mule.getMuleContext().getInjector());
          } catch (Exception e) {
            throw new MuleRuntimeException(e);
          } finally {
            Thread.currentThread().setContextClassLoader(tccl);
          }
        });
  }

  /**
   * True when at least one connection provider on either the extension model or the configuration
   * model supports connectivity testing. For example, if the extension declares none but the
   * config model declares one that supports it, the result is true; two empty lists give false.
   */
  private boolean supportsTestConnectivity(InternalConfigurationHandler configurationHandler) {
    return configurationHandler.getConfigurationProvider().getExtensionModel()
            .getConnectionProviders().stream()
            .anyMatch(ConnectionProviderModel::supportsConnectivityTesting)
        || configurationHandler.getConfigurationProvider().getConfigurationModel()
            .getConnectionProviders().stream()
            .anyMatch(ConnectionProviderModel::supportsConnectivityTesting);
  }

  @Override
  public TypeResolutionSession createTypeResolutionSession(
      final ExtensionModel extensionModel, final ComponentModel componentModel) {

    return closer.withLifecycleCheck(
        () ->
            new DietTypeResolutionSession(
                mule,
                extensionModel,
                componentModel,
                mule.getExtensionDesignTimeResolversFactory(),
                typeOverridesRepository));
  }

  @Override
  public TypePropagationSession createTypePropagationSession(final ArtifactAst application) {

    return closer.withLifecycleCheck(
        () -> {
          // Only top-level components whose type is CONFIG are collected; nested components are
          // not inspected.
          List<ComponentAst> configsComponentAsts =
              application
                  .topLevelComponentsStream()
                  .filter(
                      potentialConfig ->
                          potentialConfig
                              .getComponentType()
                              .equals(TypedComponentIdentifier.ComponentType.CONFIG))
                  .collect(Collectors.toList());
          // The configs are registered with the shared config id generator before the session
          // exists, so the generator already knows them when the session starts working.
          mule.getConfigIdGenerator().addConfigurations(configsComponentAsts);
          return new CFGTypePropagationSession(mule, application, typeOverridesRepository);
        });
  }

  @Override
  public TypePropagationSession createTypePropagationSession() {
    // Uses the framework's own artifact AST; the lifecycle check runs again inside the delegated
    // call, which is harmless nesting.
    return closer.withLifecycleCheck(() -> createTypePropagationSession(getArtifactAst()));
  }

  @Override
  public Map<String, MetadataType> getModuleBindings() {
    // Served from the resolver built at construction from the extension models known at that time.
    return closer.withLifecycleCheck(bindingsResolver::getModuleBindings);
  }

  @Override
  public Map<String, MetadataType> getGlobalBindings() {
    return closer.withLifecycleCheck(bindingsResolver::getGlobalBindings);
  }

  /**
   * Throws IllegalStateException when the framework holds no artifact AST, rather than returning
   * an empty value.
   */
  private ArtifactAst getArtifactAst() {
    return closer.withLifecycleCheck(
        () ->
            mule.getArtifactAst()
                .orElseThrow(
                    () -> new IllegalStateException("There is no artifact AST available")));
  }

  @Override
  public ValueProviderSession createValueProviderSession(
      ExtensionModel extensionModel, ParameterizedModel parameterizedModel) {
    // Each call builds a new session; nothing is cached between calls.
    return closer.withLifecycleCheck(
        () ->
            new DietValueProviderSession(
                mule, extensionModel, parameterizedModel, mule.getExtensionDesignTimeResolversFactory()));
  }

  @Override
  public SampleDataSession createSampleDataSession(ExtensionModel extensionModel) {
    // A new sample data session per call, bound to the given extension model.
    return closer.withLifecycleCheck(() -> new DietSampleDataSession(mule, extensionModel));
  }

  @Override
  public boolean evictFromMetadataStorage(String configName) {
    return closer.withLifecycleCheck(
        () -> {
          // A config with no metadata cache id leaves the Optional empty.
          Optional<String> groupId =
              mule.getConfigIdGenerator()
                  .getConfigMetadataCacheId(configName, false)
                  .map(MetadataCacheId::getValue);
          // Returns true only when an id exists and evictGroup reports success. Unknown config
          // gives an empty id and false; a known id where evictGroup returns false is filtered out
          // and also gives false.
          return groupId.filter(s -> mule.getMetadataStorage().evictGroup(s)).isPresent();
        });
  }

  @Override
  public IconsResult getIconsFor(ExtensionModel extensionModel) {
    // The first call builds the IconSession through the lazy supplier; later calls reuse it.
    return closer.withLifecycleCheck(() -> iconSession.get().getIconFor(extensionModel));
  }

  @Override
  public void close() {
    // Closing is handed entirely to the shared checker that guards the other methods.
    closer.close();
  }
}
