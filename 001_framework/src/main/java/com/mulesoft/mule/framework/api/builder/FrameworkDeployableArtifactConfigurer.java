package com.mulesoft.mule.framework.api.builder;

/**
 * Customizes the deployable artifact (application or domain) a {@link com.mulesoft.mule.framework.api.MuleFramework}
 * is built from.
 */
public interface FrameworkDeployableArtifactConfigurer {

  /**
   * Creates the configurations of the artifact from its AST.
   */
  FrameworkDeployableArtifactConfigurer withConfigurations();
}
