/*
 * Builds a ConfigurationProvider for an extension configuration from a
 * DietConfigurationCreationCommand. The public method picks one of two paths. If no connection
 * provider resolver was supplied and the configuration model has one that can be used implicitly,
 * the extension's design-time resolver factory builds the whole provider. Otherwise the private
 * overload resolves the parameters into a ResolverSet under the extension class loader and picks a
 * connection resolver. It then asks the ConfigurationProviderFactory for a dynamic or a static
 * provider. Checked failures are rethrown as MuleRuntimeException.
 */
package org.mule.framework.internal.extension.config;

import java.util.Optional;

import org.mule.framework.internal.extension.config.fluent.DietConfigurationCreationCommand;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.extension.api.util.ExtensionModelUtils;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderFactory;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSet;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSetResult;
import org.mule.runtime.module.extension.api.runtime.resolver.ValueResolvingContext;
import org.mule.runtime.module.extension.api.runtime.resolver.ValueResolvingException;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public class ConfigCreationWorkaroundUtils {

  public static ConfigurationProvider createConfigurationProvider(ExtensionModel extensionModel,
                                                                  DietConfigurationCreationCommand request,
                                                                  ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory,
                                                                  MuleContext muleContext,
                                                                  ConfigurationProviderFactory configurationProviderFactory,
                                                                  DslSyntaxResolver dslSyntaxResolver,
                                                                  ClassLoader extensionClassLoader) {
    // The factory path runs only when both hold: the request has no connection resolver and at
    // least one connection provider of the model can be used implicitly. If either fails, the
    // manual path below runs.
    if (!request.getConnectionProviderResolver().isPresent() && hasImplicitConnectionProvider(request.getConfigurationModel())) {
      // The request's raw parameters are passed here, and its connection resolver, which is empty
      // on this branch.
      return extensionDesignTimeResolversFactory
        .createConfigurationProvider(extensionModel, request.getConfigurationModel(), request.getName(), request.getParameters(),
                                     Optional.empty(), request.getConnectionProviderResolver(),
                                     configurationProviderFactory, "", dslSyntaxResolver, extensionClassLoader);
    } else {
      try {
        // This path takes the request's ComponentParameterization instead of its raw parameters,
        // along with whatever connection resolver it carries, possibly none.
        return createConfigurationProvider(extensionModel, request.getConfigurationModel(), request.getName(),
                                           request.getConfigurationParameterization(), request.getConnectionProviderResolver(),
                                           extensionDesignTimeResolversFactory,
                                           muleContext, configurationProviderFactory, extensionClassLoader);
      } catch (MuleException | ValueResolvingException e) {
        // Both checked exception types thrown by the overload become unchecked, so the public
        // method declares no throws clause.
        throw new MuleRuntimeException(e);
      }
    }

  }

  /**
   * The result is false when the model declares no connection providers, because anyMatch on an
   * empty stream yields false.
   */
  private static boolean hasImplicitConnectionProvider(ConfigurationModel configurationModel) {
    return configurationModel.getConnectionProviders().stream().anyMatch(ExtensionModelUtils::canBeUsedImplicitly);
  }


  private static ConfigurationProvider createConfigurationProvider(ExtensionModel extensionModel,
                                                                   ConfigurationModel configurationModel,
                                                                   String configName,
                                                                   ComponentParameterization<?> componentParameterization,
                                                                   Optional<ConnectionProviderValueResolver> connectionProviderResolver,
                                                                   ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory,
                                                                   MuleContext muleContext,
                                                                   ConfigurationProviderFactory configurationProviderFactory,
                                                                   ClassLoader extensionClassLoader)
    throws MuleException, ValueResolvingException {
    // The caller's context class loader is saved here so the finally block can restore it, even
    // when resolution or creation throws.
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      // Resolver creation and provider creation below both run with the extension's class loader
      // as the thread context class loader.
      Thread.currentThread().setContextClassLoader(extensionClassLoader);

      ParameterValueResolver parameterValueResolver =
        extensionDesignTimeResolversFactory.createParameterValueResolver(componentParameterization, configurationModel);
      // The configuration's parameter resolvers are gathered into one ResolverSet. Its isDynamic
      // result later helps decide between a dynamic and a static provider.
      ResolverSet resolverSet = new ResolverSet(muleContext);
      resolverSet.addAll(parameterValueResolver.getParameters());

      // An explicitly supplied connection resolver is always used as is. The fallback applies only
      // when none was given.
      final ConnectionProviderValueResolver<?> connectionResolver = connectionProviderResolver.orElseGet(() -> {
        // no connection provider supplied, which is only allowed when the extension doesn't support connectivity
        if (ExtensionModelUtils.supportsConnectivity(extensionModel, configurationModel)) {
          // An extension that supports connectivity must have a connection provider at this point,
          // so creation stops here.
          throw new IllegalStateException(String.format("Configuration '%s' of extension '%s' does not define a connection provider and " +
            "none can be created automatically. Please define one.", configurationModel.getName(), extensionModel.getName()));
        } else {
          // Extensions without connectivity get a placeholder resolver. It is never dynamic and
          // has no resolver set.
          return new NullConnectionProviderResolver<>();
        }
      });

      // If the connection resolver has its own ResolverSet, it is initialised before the provider
      // is built. InitialisationException is checked and cannot leave the lambda, so it is wrapped
      // in RuntimeException.
      connectionResolver.getResolverSet().ifPresent(r -> {
        try {
          LifecycleUtils.initialiseIfNeeded(r, muleContext);
        } catch (InitialisationException e) {
          throw new RuntimeException(e);
        }
      });
      try {
        final ConfigurationProvider configurationProvider;
        // One dynamic side is enough to make the whole provider dynamic. For example, static
        // parameters combined with a dynamic connection resolver give a dynamic provider.
        if (resolverSet.isDynamic() || connectionResolver.isDynamic()) {
          // Dynamic providers take their expiration policy from the MuleContext's dynamic config
          // expiration settings.
          configurationProvider = configurationProviderFactory.createDynamicConfigurationProvider(
                                                                                                  configName,
                                                                                                  extensionModel,
                                                                                                  configurationModel,
                                                                                                  resolverSet,
                                                                                                  connectionResolver,
                                                                                                  muleContext.getConfiguration().getDynamicConfigExpiration().getExpirationPolicy());
        } else {
          configurationProvider = configurationProviderFactory.createStaticConfigurationProvider(configName, extensionModel,
                                                                                                 configurationModel,
                                                                                                 resolverSet,
                                                                                                 connectionResolver);
        }
        return configurationProvider;
      } catch (Exception e) {
        // Any failure from the factory call is rethrown with the configuration model's name and
        // the extension's name in the message.
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Could not create an implicit configuration '%s' for the extension '%s'",
                                                                  configurationModel.getName(), extensionModel.getName())),
                                       e);
      }
    } finally {
      // This restore runs on every exit, including exceptions from the lambdas above.
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }


  private ConfigCreationWorkaroundUtils() {}

  /**
   * Placeholder connection resolver for configurations without connectivity. It resolves to a Pair
   * of nulls and reports static. Because it exposes no ResolverSet, it adds nothing to initialise
   * and never forces a dynamic provider.
   */
  private static class NullConnectionProviderResolver<C> implements ConnectionProviderValueResolver<C> {

    @Override
    public Pair<ConnectionProvider<C>, ResolverSetResult> resolve(final ValueResolvingContext context) {
      return new Pair<>(null, null);
    }

    @Override
    public boolean isDynamic() {
      return false;
    }

    @Override
    public Optional<ResolverSet> getResolverSet() {
      return Optional.empty();
    }
  }
}
