package com.mulesoft.mule.framework.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.module.artifact.activation.api.deployable.MuleProjectStructure;

/**
 * The dependencies and structure of the project a deployable artifact was built from.
 */
public interface DeployableProjectModel {

  /**
   * @return the dependencies of the project
   */
  List<BundleDependency> getDependencies();

  /**
   * @return the structure of the project, if it is known
   */
  Optional<MuleProjectStructure> getProjectStructure();

  /**
   * @return the dependencies added to each plugin by the project
   */
  Map<BundleDescriptor, List<BundleDependency>> getAdditionalPluginDependencies();
}
