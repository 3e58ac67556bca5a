/*
 * Takes the extension model, the component's parameters and an optional configuration handler,
 * builds a sample data mediator and a parameter resolver from the design-time factory, and turns
 * the provider's output or any exception into a SampleDataResult. The thread's context class
 * loader is swapped for the extension's and restored on every exit.
 */
package org.mule.framework.internal.tooling.sample.data;

import static org.mule.framework.internal.util.MuleFrameworkUtils.configSupplier;
import static org.mule.framework.internal.util.MuleFrameworkUtils.connectionSupplier;
import static org.mule.framework.internal.util.MuleFrameworkUtils.getClassLoader;
import static org.mule.framework.internal.util.MuleFrameworkUtils.resolveConfiguration;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.sampledata.SampleDataFailure;
import org.mule.runtime.api.sampledata.SampleDataResult;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;
import org.mule.runtime.module.extension.api.tooling.sampledata.SampleDataProviderMediator;

/**
 * Resolves the sample data of a component through its sample data provider, with the extension's class loader as the
 * context class loader and the configuration and connection supplied only when the provider asks for them.
 */
public class SampleDataExecutor {

  /**
   * Supplies both the sample data mediator and the parameter value resolver for each request.
   */
  private final ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory;

  public SampleDataExecutor(ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory) {
    this.extensionDesignTimeResolversFactory = extensionDesignTimeResolversFactory;
  }

  /**
   * @return the sample data, or a failure with the error that prevented resolving it
   */
  public SampleDataResult getSampleData(ExtensionModel extensionModel, ComponentParameterization parameters,
                                        Optional<ConfigurationHandler> configurationHandler) {
    // Saved so the finally block can restore the caller's class loader whether the lookup returns
    // a result or fails.
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(getClassLoader(extensionModel));
      // The parameterization's model must be a ComponentModel; any other model raises
      // ClassCastException, which the catch below returns as a failure result.
      ComponentModel componentModel = (ComponentModel) parameters.getModel();
      SampleDataProviderMediator mediator =
          extensionDesignTimeResolversFactory.createSampleDataProviderMediator(extensionModel, componentModel);
      ParameterValueResolver parameterValueResolver = extensionDesignTimeResolversFactory
          .createParameterValueResolver(parameters, componentModel, () -> resolveConfiguration(configurationHandler));
      return SampleDataResult.resultFrom(mediator.getSampleData(parameterValueResolver,
                                                                connectionSupplier(configurationHandler),
                                                                configSupplier(configurationHandler)));
    } catch (Exception e) {
      return SampleDataResult.resultFrom(SampleDataFailure.Builder.newFailure(e).build());
    } finally {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }
}
