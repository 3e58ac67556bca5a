package com.mulesoft.mule.framework.api.tooling.value;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.api.value.ValueResult;

/**
 * Resolves the values of the parameters of a model.
 */
public interface ValueProviderSession {

  /**
   * @return the value providers of the parameters, by parameter group name and parameter
   */
  Map<Pair<String, ParameterModel>, ValueProviderModel> getValueProviderModels();

  /**
   * @return the values of the given provider, with the given acting parameters and configuration
   */
  ValueResult resolveValues(String providerName, ComponentParameterization actingParameters,
                            Optional<ConfigurationHandler> configurationHandler);

  /**
   * @return the values of the given provider, with the given acting parameters and the configuration of the given name
   */
  ValueResult resolveValues(String providerName, ComponentParameterization actingParameters, String configName);

  /**
   * Releases the resources of this session.
   */
  void close();
}
