/*
 * Lists the parameters of a parameterized model that have value providers, and resolves the values
 * of one named provider. Each public call runs through a CloseChecker, so it fails unless the
 * parent framework is started and the session is still open. Value resolution is handed to a
 * ValueProviderExecutor, which is built once for this session's model. The overload that takes a
 * config name looks up its ConfigurationHandler on the framework, then calls the Optional
 * overload.
 */
package org.mule.framework.internal.tooling.value;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.value.ValueProviderSession;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.util.CloseChecker;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.api.value.ValueResult;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;

/**
 * Internal implementation of {@link ValueProviderSession}
 */
public class DietValueProviderSession implements ValueProviderSession {

  /**
   * Every public method except close runs its body through this checker, which also asks
   * muleFramework whether it has started.
   */
  private final CloseChecker closer;
  private final InternalMuleFramework muleFramework;
  private final ExtensionModel extensionModel;
  private final ParameterizedModel parameterizedModel;
  private final ValueProviderExecutor valueProviderExecutor;

  /**
   * Creates a new instance, for internal use.
   *
   * @param muleFramework                     parent {@link MuleFramework} that is creating the session. Cannot be {@code null}
   * @param extensionModel                    {@link ExtensionModel} of the given extension. Cannot be {@code null}
   * @param parameterizedModel                {@link ParameterizedModel} of the value provider. Cannot be {@code null}
   * @param extensionDesignTimeResolversFactory factory used by the executor to resolve the values
   */
  public DietValueProviderSession(InternalMuleFramework muleFramework, ExtensionModel extensionModel,
                                  ParameterizedModel parameterizedModel,
                                  ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory) {
    this.muleFramework = muleFramework;
    this.extensionModel = extensionModel;
    this.parameterizedModel = parameterizedModel;
    // The executor is created once and bound to this session's parameterizedModel. Each
    // resolveValues call reuses it and passes only the extension model, provider name, acting
    // parameters and handler.
    this.valueProviderExecutor = new ValueProviderExecutor(extensionDesignTimeResolversFactory, parameterizedModel);
    this.closer = new CloseChecker("DietToolingFramework", muleFramework);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<Pair<String, ParameterModel>, ValueProviderModel> getValueProviderModels() {
    // Each key pairs a parameter group's name with a parameter model, and only parameters whose
    // value provider model is present are kept. For example, group "General" with parameters a
    // (has a provider) and b (has none) gives one entry: (General, a) mapped to a's provider
    // model.
    return closer.withLifecycleCheck(() -> parameterizedModel.getParameterGroupModels().stream()
        .flatMap(parameterGroup -> parameterGroup.getParameterModels().stream()
            .filter(parameterModel -> parameterModel.getValueProviderModel().isPresent())
            .map(parameter -> new Pair<>(parameterGroup.getName(), parameter)))
        .collect(Collectors.toMap(Function.identity(),
                                  pair -> pair.getSecond().getValueProviderModel().get())));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ValueResult resolveValues(String providerName, ComponentParameterization actingParameters,
                                   Optional<ConfigurationHandler> configurationHandler) {
    // The Optional is passed through unchanged, so an empty handler reaches the executor as empty.
    return closer.withLifecycleCheck(() -> valueProviderExecutor.resolveValues(extensionModel, providerName, actingParameters,
                                                                               configurationHandler));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ValueResult resolveValues(String providerName, ComponentParameterization actingParameters, String configName) {
    // The outer check holds the read lock while the nested resolveValues call takes it again. This
    // works because the lock is a ReentrantReadWriteLock.
    return closer.withLifecycleCheck(() -> {
      // An unknown config name fails with IllegalArgumentException before any value provider runs.
      ConfigurationHandler configurationHandler = muleFramework.getConfigurationHandler(configName)
          .orElseThrow(() -> new IllegalArgumentException(String.format("No config with name '%s' is registered on this instance",
                                                                        configName)));

      return resolveValues(providerName, actingParameters, Optional.of(configurationHandler));
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // This uses the no-op close action, so closing only sets the flags. After it, every checked
    // call throws IllegalStateException saying the session is closed.
    closer.close();
  }


}
