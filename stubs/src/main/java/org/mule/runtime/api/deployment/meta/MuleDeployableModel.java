// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

import java.util.Set;

public abstract class MuleDeployableModel {

  private final String name;
  private final String minMuleVersion;
  private final Product requiredProduct;
  private final MuleArtifactLoaderDescriptor bundleDescriptorLoader;
  private final MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor;
  private final Set<String> configs;

  protected MuleDeployableModel(String name, String minMuleVersion, Product requiredProduct,
      MuleArtifactLoaderDescriptor bundleDescriptorLoader, MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor,
      Set<String> configs) {
    this.name = name;
    this.minMuleVersion = minMuleVersion;
    this.requiredProduct = requiredProduct;
    this.bundleDescriptorLoader = bundleDescriptorLoader;
    this.classLoaderModelLoaderDescriptor = classLoaderModelLoaderDescriptor;
    this.configs = configs;
  }

  public String getName() {
    return name;
  }

  public String getMinMuleVersion() {
    return minMuleVersion;
  }

  public Product getRequiredProduct() {
    return requiredProduct;
  }

  public Set<String> getConfigs() {
    return configs;
  }
}
