// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.metadata.MetadataCache;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.retry.ReconnectionConfig;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.extension.api.util.ExtensionModelUtils;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderFactory;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSet;
import org.mule.runtime.module.extension.api.runtime.ExtensionComponent;
import org.mule.runtime.module.extension.api.tooling.metadata.MetadataMediator;
import org.mule.runtime.module.extension.api.tooling.sampledata.SampleDataProviderMediator;
import org.mule.runtime.module.extension.api.tooling.value.ValueProviderMediator;
import org.mule.runtime.module.extension.internal.ComponentInstances;
import org.mule.runtime.module.extension.internal.metadata.DefaultMetadataContext;
import org.mule.runtime.module.extension.internal.metadata.DefaultMetadataMediator;

public class DefaultExtensionDesignTimeResolversFactory implements ExtensionDesignTimeResolversFactory {

  private final MuleContext muleContext;

  public DefaultExtensionDesignTimeResolversFactory(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  @Override
  public <C> ConnectionProvider<C> createConnectionProvider(ExtensionModel extensionModel,
                                                            ConnectionProviderModel connectionProviderModel,
                                                            Map<String, Object> parameters, String configName) {
    return ComponentInstances.instantiate(connectionProviderModel, parameters);
  }

  @Override
  public <C> ConnectionProviderValueResolver<C> createConnectionProviderResolver(ConnectionProviderModel connectionProviderModel,
                                                                               ComponentParameterization<ConnectionProviderModel> parameterization,
                                                                               PoolingProfile poolingProfile,
                                                                               ReconnectionConfig reconnectionConfig,
                                                                               ExtensionModel extensionModel,
                                                                               ConfigurationProperties configurationProperties,
                                                                               String parametersOwner,
                                                                               DslSyntaxResolver dslSyntaxResolver) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    ComponentInstances.parameters(parameterization).forEach((name, value) -> parameters
        .put(name, value instanceof String && configurationProperties instanceof ConfigurationPropertiesResolverProvider
            ? ((ConfigurationPropertiesResolverProvider) configurationProperties).getConfigurationPropertiesResolver()
                .resolveValue((String) value)
            : value));
    return new DefaultConnectionProviderValueResolver<>(connectionProviderModel, parameters, poolingProfile, reconnectionConfig,
                                                       muleContext);
  }

  @Override
  public ConfigurationProvider createConfigurationProvider(ExtensionModel extensionModel,
                                                           ConfigurationModel configurationModel, String configName,
                                                           Map<String, Object> parameters, Optional<?> expirationPolicy,
                                                           Optional<ConnectionProviderValueResolver> connectionProviderResolver,
                                                           ConfigurationProviderFactory configurationProviderFactory,
                                                           String parametersOwner, DslSyntaxResolver dslSyntaxResolver,
                                                           ClassLoader extensionClassLoader) {
    ResolverSet resolverSet = new ResolverSet(muleContext);
    resolverSet.addAll(parameters);
    ConnectionProviderValueResolver<?> connectionResolver = connectionProviderResolver
        .orElseGet(() -> configurationModel.getConnectionProviders().stream()
            .filter(ExtensionModelUtils::canBeUsedImplicitly)
            .findFirst()
            .map(model -> new DefaultConnectionProviderValueResolver<>(model, new LinkedHashMap<>(), null, null, muleContext))
            .orElseThrow(() -> new IllegalArgumentException("No connection provider of '" + configurationModel.getName()
                + "' can be used implicitly")));
    // The expiration policy and the extension class loader are ignored, and a static provider is
    // always created, unlike the Mule runtime, which builds a dynamic provider when the parameters
    // need one.
    try {
      return configurationProviderFactory.createStaticConfigurationProvider(configName, extensionModel, configurationModel,
                                                                            resolverSet, connectionResolver);
    } catch (Exception e) {
      throw new MuleRuntimeException(e);
    }
  }

  @Override
  public ParameterValueResolver createParameterValueResolver(ComponentParameterization<?> parameterization,
                                                             ParameterizedModel parameterizedModel) {
    return () -> ComponentInstances.parameters(parameterization);
  }

  @Override
  public ParameterValueResolver createParameterValueResolver(ComponentParameterization<?> parameterization,
                                                             ParameterizedModel parameterizedModel,
                                                             Supplier<Optional<ConfigurationInstance>> configurationSupplier) {
    return () -> ComponentInstances.parameters(parameterization);
  }

  @Override
  public Object createTopLevelComponent(ComponentParameterization<ParameterizedModel> parameterization, String name,
                                        Class<?> componentClass) {
    return ComponentInstances.instantiate(componentClass, ComponentInstances.parameters(parameterization));
  }

  @Override
  public MetadataMediator createMetadataMediator(ComponentModel componentModel) {
    return new DefaultMetadataMediator(componentModel);
  }

  @Override
  public ValueProviderMediator createValueProviderMediator(ExtensionModel extensionModel,
                                                           ParameterizedModel parameterizedModel) {
    return (parameterName, actingParameters, connectionSupplier, configurationSupplier) -> ComponentInstances
        .<ExtensionComponent>instantiate((EnrichableModel) parameterizedModel, actingParameters.getParameters())
        .getValues(parameterName, configurationSupplier, connectionSupplier);
  }

  @Override
  public SampleDataProviderMediator createSampleDataProviderMediator(ExtensionModel extensionModel,
                                                                     ComponentModel componentModel) {
    return (parameters, connectionSupplier, configurationSupplier) -> ComponentInstances
        .<ExtensionComponent>instantiate(componentModel, parameters.getParameters())
        .getSampleData(configurationSupplier, connectionSupplier);
  }

  @Override
  public MetadataContext createMetadataContext(Supplier<Optional<ConfigurationInstance>> configurationSupplier,
                                               ConnectionManager connectionManager, MetadataCache metadataCache,
                                               ClassTypeLoader typeLoader,
                                               Optional<ScopeOutputMetadataContext> scopeOutputMetadataContext,
                                               Optional<RouterOutputMetadataContext> routerOutputMetadataContext) {
    // The metadata cache and type loader given here are not passed on to the context, unlike the
    // Mule runtime, whose metadata context exposes both to metadata resolvers.
    return new DefaultMetadataContext(configurationSupplier, connectionManager, scopeOutputMetadataContext,
                                      routerOutputMetadataContext);
  }
}
