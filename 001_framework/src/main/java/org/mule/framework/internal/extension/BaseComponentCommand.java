/*
 * Base fluent builder for component calls: the with... methods record parameters, a config name
 * and extra settings, and applyCommands later replays them onto a ComponentParameterizer. The
 * settings live in one chained Consumer that starts with configureParamsAndConfig, and each
 * reconnection or streaming option is appended with andThen. Parameters and config are therefore
 * applied first, and the options follow in the order they were called. Because the maps are read
 * only when the chain runs, parameters added after an option still reach the parameterizer. Each
 * method returns this cast to T, so a subclass must bind T to its own type for chaining to work.
 */
package org.mule.framework.internal.extension;

import com.mulesoft.mule.framework.api.extension.command.ComponentCommand;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.config.InternalConfigurationHandler;
import org.mule.runtime.api.util.DataSize;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.client.params.ComponentParameterizer;

public abstract class BaseComponentCommand<T extends ComponentCommand> implements ComponentCommand<T> {

  protected final InternalMuleFramework muleFramework;
  /**
   * Plain parameters by name; setting the same name twice keeps the last value.
   */
  protected final Map<String, Object> rawParameters = new HashMap<>();
  /**
   * Keyed by group and parameter name, so one parameter name can carry different values under
   * different groups, apart from any raw parameter of that name.
   */
  protected final Map<Pair<String, String>, Object> groupedParameters = new HashMap<>();

  /**
   * Only the config's name is kept; it is passed to withConfigRef when the commands run.
   */
  protected String configRef;
  protected String componentName;
  /**
   * Accumulated chain of settings, seeded in the constructor with configureParamsAndConfig so
   * parameters and config always come first.
   */
  private Consumer<ComponentParameterizer> parameterizerCommand;

  public BaseComponentCommand(InternalMuleFramework muleFramework) {
    this.muleFramework = muleFramework;
    this.parameterizerCommand = this::configureParamsAndConfig;
  }

  public T withConfig(ConfigurationHandler config) {
    // Rejects a handler that this framework instance does not report as registered, before the
    // disposed check in setConfig.
    if (!muleFramework.isRegistered(config)) {
      throw new IllegalArgumentException(String.format("Supplied config '%s' is not registered on this instance", config.getName()));
    }

    setConfig(config);
    return (T) this;
  }

  public T withConfig(String configName) {
    setConfig(muleFramework.getConfigurationHandler(configName)
                           .orElseThrow(() -> new IllegalArgumentException(String.format("No config with name '%s' is registered on this instance", configName))));

    return (T) this;
  }

  private void setConfig(ConfigurationHandler config) {
    // Disposed internal handlers are refused for both withConfig variants; handlers of other types
    // skip this check.
    if (config instanceof InternalConfigurationHandler && ((InternalConfigurationHandler) config).isDisposed()) {
      throw new IllegalArgumentException(String.format("Supplied config '%s' has been disposed", config.getName()));
    }

    configRef = config != null ? config.getName() : null;
  }

  @Override
  public T withParameter(String parameterName, Object value) {
    rawParameters.put(parameterName, value);
    return (T) this;
  }

  @Override
  public T withParameter(String parameterGroup, String parameter, Object value) {
    groupedParameters.put(new Pair<>(parameterGroup, parameter), value);
    return (T) this;
  }

  public T withSimpleReconnection(int frequency, int maxAttempts) {
    return command(p -> p.withSimpleReconnection(frequency, maxAttempts));
  }


  public T reconnectingForever(int frequency) {
    return command(p -> p.reconnectingForever(frequency));
  }


  public T withInMemoryRepeatableStreaming(DataSize initialBufferSize, DataSize bufferSizeIncrement, DataSize maxBufferSize) {
    return command(p -> p.withInMemoryRepeatableStreaming(initialBufferSize, bufferSizeIncrement, maxBufferSize));
  }


  public T withFileStoreRepeatableStreaming(DataSize maxInMemorySize) {
    return command(p -> p.withFileStoreRepeatableStreaming(maxInMemorySize));
  }


  public T withInMemoryRepeatableIterables(int initialBufferSize, int bufferSizeIncrement, int maxBufferSize) {
    return command(p -> p.withInMemoryRepeatableIterables(initialBufferSize, bufferSizeIncrement, maxBufferSize));
  }


  public T withFileStoreRepeatableIterables(int maxInMemoryInstances) {
    return command(p -> p.withFileStoreRepeatableIterables(maxInMemoryInstances));
  }

  protected T command(Consumer<ComponentParameterizer> command) {
    // andThen keeps every earlier step, so each call extends the chain rather than replacing it;
    // calling the same option twice runs both, the later one last.
    this.parameterizerCommand = this.parameterizerCommand.andThen(command);
    return (T) this;
  }

  protected void applyCommands(ComponentParameterizer parameterizer) {
    this.parameterizerCommand.accept(parameterizer);
  }

  private void configureParamsAndConfig(ComponentParameterizer p) {
    // Raw parameters are applied before grouped ones, and configRef is set only when a config was
    // chosen.
    rawParameters.forEach(p::withParameter);
    groupedParameters.forEach((pair, v) -> p.withParameter(pair.getFirst(), pair.getSecond(), v));

    if (configRef != null) {
      p.withConfigRef(configRef);
    }
  }

  protected T setComponentName(String componentName) {
    this.componentName = componentName;
    return (T) this;
  }

}
