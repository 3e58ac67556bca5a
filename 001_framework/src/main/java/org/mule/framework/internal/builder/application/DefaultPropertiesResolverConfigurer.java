/*
 * Stores one map of application properties and turns it into a key-to-value function backed by
 * Mule's configuration properties hierarchy. Each call to getPropertiesResolver builds a new
 * hierarchy from the map held at that moment.
 */
package org.mule.framework.internal.builder.application;

import static org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider.fromResolver;

import com.mulesoft.mule.framework.api.builder.PropertiesResolverConfigurer;

import java.util.Map;
import java.util.function.UnaryOperator;

import org.mule.runtime.config.api.properties.ConfigurationPropertiesHierarchyBuilder;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolver;

public class DefaultPropertiesResolverConfigurer implements PropertiesResolverConfigurer {

  /**
   * Null until withArtifactProperties receives a non-null map. The map is stored as given.
   */
  private Map<String, String> applicationProperties;

  public PropertiesResolverConfigurer withArtifactProperties(Map<String, String> artifactProperties) {
    // A second call throws even with the same map. Passing null leaves the field unset, so another
    // call is still allowed.
    if (this.applicationProperties != null) {
      throw new IllegalStateException("'applicationProperties' has already been configured");
    }
    this.applicationProperties = artifactProperties;
    return this;
  }

  public UnaryOperator<String> getPropertiesResolver() {
    final ConfigurationPropertiesHierarchyBuilder configurationPropertiesHierarchyBuilder =
        new ConfigurationPropertiesHierarchyBuilder();

    // With no properties set, the hierarchy is built without an application-properties layer.
    if (applicationProperties != null) {
      configurationPropertiesHierarchyBuilder.withApplicationProperties(applicationProperties);
    }

    final ConfigurationPropertiesResolver configurationPropertiesResolver = fromResolver(
                                                                                         configurationPropertiesHierarchyBuilder
                                                                                             .build())
        .getConfigurationPropertiesResolver();
    // The resolved value is cast to String, so a resolved value of another type makes the returned
    // function throw ClassCastException when applied.
    return (propertyKey) -> (String) configurationPropertiesResolver.resolveValue(propertyKey);
  }
}
