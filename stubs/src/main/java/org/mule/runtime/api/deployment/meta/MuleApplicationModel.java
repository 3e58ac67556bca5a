// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

import java.util.Set;

public class MuleApplicationModel extends MuleDeployableModel {

  private MuleApplicationModel(String name, String minMuleVersion, Product requiredProduct,
      MuleArtifactLoaderDescriptor bundleDescriptorLoader, MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor,
      Set<String> configs) {
    super(name, minMuleVersion, requiredProduct, bundleDescriptorLoader, classLoaderModelLoaderDescriptor, configs);
  }

  public static class MuleApplicationModelBuilder {

    private String name;
    private String minMuleVersion;
    private Product requiredProduct;
    private MuleArtifactLoaderDescriptor bundleDescriptorLoader;
    private MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor;
    private Set<String> configs = Set.of();

    public MuleApplicationModelBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public MuleApplicationModelBuilder setMinMuleVersion(String minMuleVersion) {
      this.minMuleVersion = minMuleVersion;
      return this;
    }

    public MuleApplicationModelBuilder setRequiredProduct(Product requiredProduct) {
      this.requiredProduct = requiredProduct;
      return this;
    }

    public MuleApplicationModelBuilder setConfigs(Set<String> configs) {
      this.configs = configs;
      return this;
    }

    public MuleApplicationModelBuilder withBundleDescriptorLoader(MuleArtifactLoaderDescriptor bundleDescriptorLoader) {
      this.bundleDescriptorLoader = bundleDescriptorLoader;
      return this;
    }

    public MuleApplicationModelBuilder withClassLoaderModelDescriptorLoader(MuleArtifactLoaderDescriptor descriptor) {
      this.classLoaderModelLoaderDescriptor = descriptor;
      return this;
    }

    public MuleApplicationModel build() {
      return new MuleApplicationModel(name, minMuleVersion, requiredProduct, bundleDescriptorLoader,
          classLoaderModelLoaderDescriptor, configs);
    }
  }
}
