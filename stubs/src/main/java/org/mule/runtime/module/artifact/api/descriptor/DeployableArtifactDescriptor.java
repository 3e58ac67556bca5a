// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.mule.runtime.api.deployment.meta.Product;
import org.mule.runtime.api.meta.MuleVersion;

public class DeployableArtifactDescriptor extends ArtifactDescriptor {

  private final Optional<Properties> deploymentProperties;
  private File artifactLocation;
  private File logConfigFile;
  private MuleVersion minMuleVersion;
  private Set<ArtifactPluginDescriptor> plugins = new HashSet<>();
  private boolean redeploymentEnabled = true;
  private Product requiredProduct;
  private Set<String> supportedJavaVersions = new HashSet<>();
  private Set<String> configResources = new HashSet<>();

  public DeployableArtifactDescriptor(String name, Optional<Properties> deploymentProperties) {
    super(name);
    this.deploymentProperties = deploymentProperties;
  }

  public Optional<Properties> getDeploymentProperties() {
    return deploymentProperties;
  }

  public File getArtifactLocation() {
    return artifactLocation;
  }

  public void setArtifactLocation(File artifactLocation) {
    this.artifactLocation = artifactLocation;
  }

  public File getLogConfigFile() {
    return logConfigFile;
  }

  public void setLogConfigFile(File logConfigFile) {
    this.logConfigFile = logConfigFile;
  }

  public MuleVersion getMinMuleVersion() {
    return minMuleVersion;
  }

  public void setMinMuleVersion(MuleVersion minMuleVersion) {
    this.minMuleVersion = minMuleVersion;
  }

  public Set<ArtifactPluginDescriptor> getPlugins() {
    return plugins;
  }

  public void setPlugins(Set<ArtifactPluginDescriptor> plugins) {
    this.plugins = plugins;
  }

  public boolean isRedeploymentEnabled() {
    return redeploymentEnabled;
  }

  public void setRedeploymentEnabled(boolean redeploymentEnabled) {
    this.redeploymentEnabled = redeploymentEnabled;
  }

  public Product getRequiredProduct() {
    return requiredProduct;
  }

  public void setRequiredProduct(Product requiredProduct) {
    this.requiredProduct = requiredProduct;
  }

  public Set<String> getSupportedJavaVersions() {
    return supportedJavaVersions;
  }

  public void setSupportedJavaVersions(Set<String> supportedJavaVersions) {
    this.supportedJavaVersions = supportedJavaVersions;
  }

  public Set<String> getConfigResources() {
    return configResources;
  }

  public void setConfigResources(Set<String> configResources) {
    this.configResources = configResources;
  }
}
