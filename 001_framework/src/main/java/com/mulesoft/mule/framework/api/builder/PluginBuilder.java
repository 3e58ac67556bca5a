package com.mulesoft.mule.framework.api.builder;

/**
 * Completes a plugin added with {@link FrameworkApplicationConfigurer#withPlugin(String, String, String)}.
 */
public interface PluginBuilder {

  /**
   * Adds a dependency to the plugin.
   */
  PluginBuilder withAdditionalDependency(String groupId, String artifactId, String version);

  /**
   * Adds a dependency with a classifier to the plugin.
   */
  PluginBuilder withAdditionalDependency(String groupId, String artifactId, String version, String classifier);

  /**
   * @return the {@link FrameworkApplicationConfigurer} the plugin was added to
   */
  FrameworkApplicationConfigurer buildPlugin();
}
