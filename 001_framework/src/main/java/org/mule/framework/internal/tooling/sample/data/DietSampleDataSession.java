/*
 * Exposes sample-data retrieval for a single extension model, running every request through a
 * CloseChecker tied to the framework instance. Both getSampleData variants end in the same
 * SampleDataExecutor call, which is built once from the framework's design-time resolvers factory.
 * The by-name variant first looks up a registered ConfigurationHandler and then delegates to the
 * Optional variant. close() goes to the same CloseChecker that wraps the requests.
 */
package org.mule.framework.internal.tooling.sample.data;

import static java.lang.String.format;
import static java.util.Optional.of;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.sample.data.SampleDataSession;

import java.util.Optional;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.util.CloseChecker;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.sampledata.SampleDataResult;

public class DietSampleDataSession implements SampleDataSession {

  private final CloseChecker closer;
  private final InternalMuleFramework muleFramework;
  private final ExtensionModel extensionModel;
  private final SampleDataExecutor sampleDataExecutor;

  public DietSampleDataSession(InternalMuleFramework muleFramework, ExtensionModel extensionModel) {
    this.muleFramework = muleFramework;
    this.extensionModel = extensionModel;
    this.sampleDataExecutor =
        new SampleDataExecutor(muleFramework.getExtensionDesignTimeResolversFactory());
    this.closer = new CloseChecker("DietSampleDataSession", muleFramework);
  }

  @Override
  public SampleDataResult getSampleData(ComponentParameterization parameters,
                                        Optional<ConfigurationHandler> configurationHandler) {
    // The executor receives this session's fixed extension model together with the caller's
    // parameters and optional configuration.
    return closer.withLifecycleCheck(() -> sampleDataExecutor.getSampleData(extensionModel,
                                                                            parameters,
                                                                            configurationHandler));
  }

  @Override
  public SampleDataResult getSampleData(ComponentParameterization parameters,
                                        String configName) {
    return closer.withLifecycleCheck(() -> {
      // A name with no registered configuration fails with IllegalArgumentException rather than
      // falling back to a call without configuration.
      ConfigurationHandler configurationHandler = muleFramework.getConfigurationHandler(configName).orElseThrow(
          () -> new IllegalArgumentException(format("No config with name '%s' is registered on this instance", configName)));
      // Delegating to the other overload passes through withLifecycleCheck a second time, nested
      // inside this one.
      return getSampleData(parameters, of(configurationHandler));
    });
  }

  @Override
  public void close() {
    this.closer.close();
  }
}
