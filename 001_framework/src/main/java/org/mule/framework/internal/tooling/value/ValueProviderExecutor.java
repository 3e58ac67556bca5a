/*
 * Finds the parameter whose value provider is asked for, then has a value provider mediator from
 * the design-time resolvers factory compute its values. The mediator gets a parameter value
 * resolver over the acting parameters, plus connection and configuration suppliers built from the
 * optional configuration handler. The values, or any exception thrown on the way, are wrapped in a
 * ValueResult, so callers always get a result back rather than an exception. Both fields are set
 * once at construction, so one executor can serve repeated calls for the same model.
 */
package org.mule.framework.internal.tooling.value;

import static org.mule.framework.internal.util.MuleFrameworkUtils.configSupplier;
import static org.mule.framework.internal.util.MuleFrameworkUtils.connectionSupplier;
import static org.mule.framework.internal.util.MuleFrameworkUtils.getClassLoader;
import static org.mule.framework.internal.util.MuleFrameworkUtils.resolveConfiguration;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Optional;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.value.ResolvingFailure;
import org.mule.runtime.api.value.ValueResult;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;

/**
 * Resolves the values of a parameter of a {@link ParameterizedModel} through its value provider, with the extension's
 * class loader as the context class loader and the configuration and connection supplied only when the provider asks for
 * them.
 */
public class ValueProviderExecutor {

  private final ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory;
  private final ParameterizedModel parameterizedModel;

  public ValueProviderExecutor(ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory,
                               ParameterizedModel parameterizedModel) {
    this.extensionDesignTimeResolversFactory = extensionDesignTimeResolversFactory;
    this.parameterizedModel = parameterizedModel;
  }

  /**
   * @param providerName the name of the parameter, or of its value provider
   * @return the values, or a failure with the error that prevented resolving them
   */
  public ValueResult resolveValues(ExtensionModel extensionModel, String providerName,
                                   ComponentParameterization actingParameters,
                                   Optional<ConfigurationHandler> configurationHandler) {
    // Saved before the swap so the finally block can restore it, even when the lookup or the
    // provider throws.
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(getClassLoader(extensionModel));
      // An unknown name throws IllegalArgumentException here, which the catch below turns into a
      // failure result instead of letting it escape.
      ParameterModel parameter = findParameter(providerName);
      ParameterValueResolver parameterValueResolver = extensionDesignTimeResolversFactory
          .createParameterValueResolver(actingParameters, parameterizedModel, () -> resolveConfiguration(configurationHandler));
      // The mediator always gets the parameter's own name, even when the caller passed the
      // provider name.
      return ValueResult.resultFrom(extensionDesignTimeResolversFactory
          .createValueProviderMediator(extensionModel, parameterizedModel)
          .getValues(parameter.getName(), parameterValueResolver, connectionSupplier(configurationHandler),
                     configSupplier(configurationHandler)));
    } catch (Exception e) {
      // Catching Exception covers both checked and runtime failures of the factory, the mediator
      // and the provider; each becomes a failure result built from that exception.
      return ValueResult.resultFrom(ResolvingFailure.Builder.newFailure(e).build());
    } finally {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  private ParameterModel findParameter(String providerName) {
    // Only parameters with a value provider can match, either by their own name or by the
    // provider's name. When several match, the first in getAllParameterModels order wins: for
    // example, a parameter named 'x' beats a later parameter whose provider is named 'x'.
    return parameterizedModel.getAllParameterModels().stream()
        .filter(parameter -> parameter.getValueProviderModel()
            .filter(valueProvider -> parameter.getName().equals(providerName)
                || valueProvider.providerName().equals(providerName))
            .isPresent())
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(String.format("No value provider named '%s' in '%s'", providerName,
                                                                      parameterizedModel.getName())));
  }
}
