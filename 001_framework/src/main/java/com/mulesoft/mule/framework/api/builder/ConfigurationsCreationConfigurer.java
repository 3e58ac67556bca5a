package com.mulesoft.mule.framework.api.builder;

import org.mule.runtime.ast.api.ArtifactAst;

/**
 * Declares how the configurations of a deployable artifact are created.
 */
public interface ConfigurationsCreationConfigurer {

  /**
   * Creates the configurations from the given {@link ArtifactAst} instead of the artifact's own.
   */
  ConfigurationsCreationConfigurer fromArtifactAst(ArtifactAst artifactAst);
}
