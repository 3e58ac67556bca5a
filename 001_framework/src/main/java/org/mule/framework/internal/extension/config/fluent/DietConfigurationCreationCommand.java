/*
 * Collects what is needed to create an extension configuration: a name, configuration parameters
 * and an optional connection provider with its own configurer. Parameter calls feed a builder for
 * the configuration model. That builder is built lazily the first time parameters are read, so all
 * parameters should be set before getParameters or getConfigurationParameterization is first
 * called. connectingThrough looks up a connection provider on the configuration, falling back to
 * the extension. It keeps the resulting configurer for the getters that expose its
 * parameterization and value resolver.
 */
package org.mule.framework.internal.extension.config.fluent;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.api.util.Preconditions.checkArgument;

import com.mulesoft.mule.framework.api.extension.config.fluent.ConfigurationCreationCommand;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ConnectionConfigurer;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.connection.fluent.DietConnectionConfigurer;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.connection.HasConnectionProviderModels;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.parameterization.ComponentParameterization.Builder;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;

public class DietConfigurationCreationCommand implements ConfigurationCreationCommand {

  private final ExtensionModel extensionModel;
  private final ConfigurationModel configurationModel;
  private final Builder<ConfigurationModel> delegateBuilder;
  /**
   * Wraps the builder's build so the parameterization is made on first get and then reused by both
   * parameter getters.
   */
  private final LazyValue<ComponentParameterization<ConfigurationModel>> componentParameterization;
  private final InternalMuleFramework muleFramework;

  /**
   * Stays null until name is called; getName returns it as is.
   */
  private String name;
  /**
   * Set by whichever connectingThrough overload ran last; null means no connection was chosen.
   */
  private DietConnectionConfigurer connection;

  public DietConfigurationCreationCommand(ExtensionModel extensionModel,
                                          ConfigurationModel configurationModel,
                                          InternalMuleFramework muleFramework) {
    this.extensionModel = extensionModel;
    this.configurationModel = configurationModel;
    this.muleFramework = muleFramework;

    this.delegateBuilder = ComponentParameterization.builder(configurationModel);
    this.componentParameterization = new LazyValue<>(delegateBuilder::build);
  }

  @Override
  public ConfigurationCreationCommand name(String name) {
    // isBlank is true for null, empty and whitespace-only names, so any of these makes
    // checkArgument throw.
    checkArgument(!isBlank(name), "name cannot be blank");
    this.name = name;
    return this;
  }

  public ConfigurationCreationCommand withParameter(String parameter, Object value) {
    delegateBuilder.withParameter(parameter, value);
    return this;
  }

  @Override
  public ConfigurationCreationCommand withParameter(String parameterGroup, String parameter, Object value) {
    delegateBuilder.withParameter(parameterGroup, parameter, value);
    return this;
  }

  @Override
  public ConnectionConfigurer connectingThrough(String connectionProviderName) {
    // Providers declared on the configuration take precedence. The extension-level list is
    // searched only when none has this name, and a miss in both throws NoSuchElementException
    // naming the provider.
    return connection = getConnectionProvider(configurationModel, connectionProviderName)
        .map(cp -> new DietConnectionConfigurer(extensionModel, cp, muleFramework))
        .orElseGet(() -> getConnectionProvider(extensionModel, connectionProviderName)
            .map(extensionConnectionProvider -> new DietConnectionConfigurer(extensionModel, extensionConnectionProvider,
                                                                             muleFramework))
            .orElseThrow(() -> new NoSuchElementException(String.format("Configuration does not contain "
                + "a ConnectionProvider named '%s'", connectionProviderName))));
  }

  public ConnectionConfigurer connectingThrough(ConnectionProviderModel connectionProviderModel) {
    // Same two-level lookup as the name-based overload, but matching by instance identity, so a
    // model that is equal but not the same object is rejected with IllegalArgumentException.
    return connection =
        getConnectionProvider(configurationModel, connectionProviderModel)
            .map(cp -> new DietConnectionConfigurer(extensionModel, cp, muleFramework))
            .orElseGet(() -> getConnectionProvider(extensionModel, connectionProviderModel)
                .map(extensionConnectionProvider -> new DietConnectionConfigurer(extensionModel, extensionConnectionProvider,
                                                                                 muleFramework))
                .orElseThrow(() -> new IllegalArgumentException("the supplied ConnectionProviderModel is not "
                    + "a part of this ConfigurationModel")));
  }

  public ExtensionModel getExtensionModel() {
    return extensionModel;
  }

  public ConfigurationModel getConfigurationModel() {
    return configurationModel;
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getParameters() {
    Map<String, Object> params = new HashMap<>();
    // Keys are bare parameter names with groups dropped, so if two groups share a parameter name,
    // the one visited last wins in the map.
    componentParameterization.get().forEachParameter((group, param, value) -> params.put(param.getName(), value));
    return params;
  }

  public ComponentParameterization<ConfigurationModel> getConfigurationParameterization() {
    return componentParameterization.get();
  }

  public ComponentParameterization<ConnectionProviderModel> getConnectionParameterization() {
    // Needs connectingThrough to have run first, since connection is only assigned there.
    return connection.collectParameters();
  }

  public Optional<ConnectionProviderValueResolver> getConnectionProviderResolver() {
    try {
      // Without a connection the result is empty rather than an error.
      return connection != null ? of(connection.asValueResolver()) : empty();
    } catch (MuleException e) {
      // The checked MuleException from building the resolver is rethrown unchecked, keeping its
      // message and cause.
      throw new MuleRuntimeException(createStaticMessage("Could not create ConnectionProvider resolver: " + e.getMessage()), e);
    }
  }

  private Optional<ConnectionProviderModel> getConnectionProvider(HasConnectionProviderModels model,
                                                                  String connectionProviderName) {

    return model.getConnectionProviderModel(connectionProviderName);
  }

  private Optional<ConnectionProviderModel> getConnectionProvider(HasConnectionProviderModels model,
                                                                  ConnectionProviderModel connectionProviderModel) {
    // Uses == rather than equals, so only the exact model object held by the parent counts as a
    // match.
    return model.getConnectionProviders()
        .stream()
        .filter(extensionConnectionProvider -> extensionConnectionProvider == connectionProviderModel)
        .findFirst();
  }
}
