// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime.config;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.metadata.MetadataCache;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.retry.ReconnectionConfig;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;
import org.mule.runtime.module.extension.api.tooling.metadata.MetadataMediator;
import org.mule.runtime.module.extension.api.tooling.sampledata.SampleDataProviderMediator;
import org.mule.runtime.module.extension.api.tooling.value.ValueProviderMediator;

public interface ExtensionDesignTimeResolversFactory {

  <C> ConnectionProvider<C> createConnectionProvider(ExtensionModel extensionModel,
                                                     ConnectionProviderModel connectionProviderModel,
                                                     Map<String, Object> parameters, String configName)
      throws MuleException;

  <C> ConnectionProviderValueResolver<C> createConnectionProviderResolver(ConnectionProviderModel connectionProviderModel,
                                                                        ComponentParameterization<ConnectionProviderModel> parameterization,
                                                                        PoolingProfile poolingProfile,
                                                                        ReconnectionConfig reconnectionConfig,
                                                                        ExtensionModel extensionModel,
                                                                        ConfigurationProperties configurationProperties,
                                                                        String parametersOwner,
                                                                        DslSyntaxResolver dslSyntaxResolver)
      throws MuleException;

  ConfigurationProvider createConfigurationProvider(ExtensionModel extensionModel, ConfigurationModel configurationModel,
                                                    String configName, Map<String, Object> parameters,
                                                    Optional<?> expirationPolicy,
                                                    Optional<ConnectionProviderValueResolver> connectionProviderResolver,
                                                    ConfigurationProviderFactory configurationProviderFactory,
                                                    String parametersOwner, DslSyntaxResolver dslSyntaxResolver,
                                                    ClassLoader extensionClassLoader);

  ParameterValueResolver createParameterValueResolver(ComponentParameterization<?> parameterization,
                                                      ParameterizedModel parameterizedModel)
      throws MuleException;

  ParameterValueResolver createParameterValueResolver(ComponentParameterization<?> parameterization,
                                                      ParameterizedModel parameterizedModel,
                                                      Supplier<Optional<ConfigurationInstance>> configurationSupplier)
      throws MuleException;

  Object createTopLevelComponent(ComponentParameterization<ParameterizedModel> parameterization, String name,
                                 Class<?> componentClass)
      throws MuleException;

  MetadataMediator createMetadataMediator(ComponentModel componentModel);

  ValueProviderMediator createValueProviderMediator(ExtensionModel extensionModel, ParameterizedModel parameterizedModel);

  SampleDataProviderMediator createSampleDataProviderMediator(ExtensionModel extensionModel, ComponentModel componentModel);

  MetadataContext createMetadataContext(Supplier<Optional<ConfigurationInstance>> configurationSupplier,
                                        ConnectionManager connectionManager, MetadataCache metadataCache,
                                        ClassTypeLoader typeLoader,
                                        Optional<ScopeOutputMetadataContext> scopeOutputMetadataContext,
                                        Optional<RouterOutputMetadataContext> routerOutputMetadataContext);
}
