/*
 * Holds the inputs for a framework refresh: configuration sources, parsed XML documents and a
 * class path entry for Java classes. Each value is filled through a fluent setter that returns
 * this, so calls can be chained, and each setter accepts only one successful assignment. The
 * getters return the stored values as given, or null for any value never set.
 */
package org.mule.framework.internal.builder.artifact;

import com.mulesoft.mule.framework.api.builder.FrameworkRefreshConfigurer;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

public class DefaultFrameworkRefreshConfigurer implements FrameworkRefreshConfigurer {

  /**
   * Null means "not yet set". withMuleSources(null) stores null and so does not count as set: a
   * later withMuleSources(x) still succeeds, because the guard checks only for a non-null value.
   * The same holds for xmlConfigDocuments.
   */
  private Collection<ConfigResource> configResources = null;
  private Map<String, Document> xmlConfigDocuments = null;
  private Path classPathEntry;

  public FrameworkRefreshConfigurer withMuleSources(Collection<ConfigResource> configResources) {
    if (this.configResources != null) {
      throw new IllegalStateException("`configResources` have already been set");
    }
    this.configResources = configResources;
    return this;
  }

  public FrameworkRefreshConfigurer withConfigDocuments(Map<String, Document> xmlConfigDocuments) {
    if (this.xmlConfigDocuments != null) {
      throw new IllegalStateException("`xmlConfigDocuments` have already been set");
    }
    this.xmlConfigDocuments = xmlConfigDocuments;
    return this;
  }

  public FrameworkRefreshConfigurer withJavaClasses(Path classPathEntry) {
    // Only the class path entry rejects null outright. The other two setters accept null.
    if (classPathEntry == null) {
      throw new IllegalArgumentException("'classPathEntry' cannot be null");
    }
    if (this.classPathEntry != null) {
      throw new IllegalStateException("'classPathEntry' is already set");
    }
    this.classPathEntry = classPathEntry;
    return this;
  }

  public Collection<ConfigResource> getConfigResources() {
    return configResources;
  }

  public Map<String, Document> getXmlConfigDocuments() {
    return xmlConfigDocuments;
  }

  public Path getClassPathEntry() {
    return classPathEntry;
  }
}
