package com.mulesoft.mule.framework.api.builder;

import java.util.Map;

/**
 * Declares how the properties of a deployable artifact are resolved.
 */
public interface PropertiesResolverConfigurer {

  /**
   * Resolves the properties from the given ones.
   */
  PropertiesResolverConfigurer withArtifactProperties(Map<String, String> artifactProperties);
}
