package com.mulesoft.mule.framework.api.tooling.sample.data;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Optional;

import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.sampledata.SampleDataResult;

/**
 * Gets sample data of the components of an extension.
 */
public interface SampleDataSession {

  /**
   * @return sample data of the component described by the given parameters, run with the given configuration
   */
  SampleDataResult getSampleData(ComponentParameterization parameters,
                                 Optional<ConfigurationHandler> configurationHandler);

  /**
   * @return sample data of the component described by the given parameters, run with the configuration of the given name
   */
  SampleDataResult getSampleData(ComponentParameterization parameters, String configName);

  /**
   * Releases the resources of this session.
   */
  void close();
}
