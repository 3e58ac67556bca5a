package com.mulesoft.mule.framework.api.tooling.icon;

import org.mule.maven.pom.parser.api.model.BundleDependency;

/**
 * Finds the icons of a plugin.
 */
public interface IconService {

  /**
   * @return the icons of the given plugin
   */
  IconsResult getIconsFor(BundleDependency bundleDependency);
}
