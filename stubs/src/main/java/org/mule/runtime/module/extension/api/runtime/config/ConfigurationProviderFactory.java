// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime.config;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.extension.api.runtime.ExpirationPolicy;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSet;

public interface ConfigurationProviderFactory {

  ConfigurationProvider createStaticConfigurationProvider(String name, ExtensionModel extensionModel,
                                                          ConfigurationModel configurationModel, ResolverSet resolverSet,
                                                          ConnectionProviderValueResolver<?> connectionProviderResolver)
      throws Exception;

  ConfigurationProvider createDynamicConfigurationProvider(String name, ExtensionModel extensionModel,
                                                           ConfigurationModel configurationModel, ResolverSet resolverSet,
                                                           ConnectionProviderValueResolver<?> connectionProviderResolver,
                                                           ExpirationPolicy expirationPolicy)
      throws Exception;
}
