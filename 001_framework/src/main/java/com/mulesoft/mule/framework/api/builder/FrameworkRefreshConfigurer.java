package com.mulesoft.mule.framework.api.builder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

/**
 * Declares what changes when a built {@link com.mulesoft.mule.framework.api.MuleFramework} is refreshed.
 */
public interface FrameworkRefreshConfigurer {

  /**
   * Uses the given configuration files.
   */
  FrameworkRefreshConfigurer withMuleSources(Collection<ConfigResource> configResources);

  /**
   * Uses the given configuration documents, by name.
   */
  FrameworkRefreshConfigurer withConfigDocuments(Map<String, Document> xmlConfigDocuments);

  /**
   * Uses the Java classes in the given class path entry.
   */
  FrameworkRefreshConfigurer withJavaClasses(Path classPathEntry);
}
