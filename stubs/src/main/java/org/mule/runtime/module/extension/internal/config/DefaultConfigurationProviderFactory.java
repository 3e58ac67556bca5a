// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.config;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.runtime.ExpirationPolicy;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderFactory;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSet;

public class DefaultConfigurationProviderFactory implements ConfigurationProviderFactory {

  private final MuleContext muleContext;

  public DefaultConfigurationProviderFactory(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  @Override
  public ConfigurationProvider createStaticConfigurationProvider(String name, ExtensionModel extensionModel,
                                                                 ConfigurationModel configurationModel, ResolverSet resolverSet,
                                                                 ConnectionProviderValueResolver<?> connectionProviderResolver) {
    return new DefaultConfigurationProvider(name, extensionModel, configurationModel, resolverSet, connectionProviderResolver,
                                            muleContext);
  }

  @Override
  public ConfigurationProvider createDynamicConfigurationProvider(String name, ExtensionModel extensionModel,
                                                                  ConfigurationModel configurationModel, ResolverSet resolverSet,
                                                                  ConnectionProviderValueResolver<?> connectionProviderResolver,
                                                                  ExpirationPolicy expirationPolicy) {
    // The expiration policy is ignored and the same per-values caching provider as the static case
    // is returned, unlike the Mule runtime, whose dynamic providers expire unused instances under
    // that policy.
    return new DefaultConfigurationProvider(name, extensionModel, configurationModel, resolverSet, connectionProviderResolver,
                                            muleContext);
  }
}
