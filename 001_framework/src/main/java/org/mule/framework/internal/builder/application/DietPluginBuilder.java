/*
 * Records one plugin bundle and any extra jar dependencies added for it, then hands control back
 * to the application configurer that created it. Nothing is resolved here; the recorded
 * descriptors are read later through the two getters.
 */
package org.mule.framework.internal.builder.application;

import com.google.common.collect.ImmutableList;
import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.builder.PluginBuilder;

import java.util.ArrayList;
import java.util.List;

import org.mule.maven.pom.parser.api.model.BundleDescriptor;

class DietPluginBuilder implements PluginBuilder {

  /**
   * Returned by buildPlugin so a fluent chain continues on the application configurer.
   */
  private final FrameworkApplicationConfigurer frameworkApplicationConfigurer;
  private final BundleDescriptor pluginBundleDescriptor;
  private final List<BundleDescriptor> additionalDependencies;

  public DietPluginBuilder(FrameworkApplicationConfigurer frameworkApplicationConfigurer,
                           BundleDescriptor pluginBundleDescriptor) {
    this.frameworkApplicationConfigurer = frameworkApplicationConfigurer;
    this.pluginBundleDescriptor = pluginBundleDescriptor;
    this.additionalDependencies = new ArrayList<>();
  }

  public PluginBuilder withAdditionalDependency(String groupId, String artifactId, String version) {
    // The three-argument form is the four-argument form with a null classifier.
    return withAdditionalDependency(groupId, artifactId, version, null);
  }

  @Override
  public PluginBuilder withAdditionalDependency(String groupId, String artifactId, String version, String classifier) {
    // The given version is used as both version and base version, and the type is always jar. For
    // example, ("g", "a", "1.0") becomes a jar descriptor g:a:1.0 with no classifier.
    additionalDependencies.add(new BundleDescriptor.Builder()
        .setGroupId(groupId)
        .setArtifactId(artifactId)
        .setVersion(version)
        .setBaseVersion(version)
        .setType("jar")
        .setClassifier(classifier)
        .build());
    return this;
  }

  @Override
  public FrameworkApplicationConfigurer buildPlugin() {
    // Registers nothing; the configurer is expected to read this builder's descriptors through the
    // getters.
    return frameworkApplicationConfigurer;
  }

  public BundleDescriptor getPluginDependency() {
    return pluginBundleDescriptor;
  }

  public List<BundleDescriptor> getAdditionalDependencies() {
    // Returns an immutable snapshot, so dependencies added afterwards do not appear in a list
    // already returned.
    return ImmutableList.copyOf(additionalDependencies);
  }
}
