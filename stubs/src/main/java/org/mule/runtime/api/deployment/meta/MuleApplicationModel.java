// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

import java.util.Set;

public class MuleApplicationModel extends MuleDeployableModel {

  private MuleApplicationModel(String minMuleVersion, Product requiredProduct, Set<String> configs) {
    super(minMuleVersion, requiredProduct, configs);
  }

  public static class MuleApplicationModelBuilder {

    private String minMuleVersion;
    private Product requiredProduct;
    private Set<String> configs = Set.of();

    /**
     * The name is ignored here, and so are both loader descriptors below, whereas the real builder
     * keeps them on the model it builds.
     */
    public MuleApplicationModelBuilder setName(String name) {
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
      return this;
    }

    public MuleApplicationModelBuilder withClassLoaderModelDescriptorLoader(MuleArtifactLoaderDescriptor descriptor) {
      return this;
    }

    public MuleApplicationModel build() {
      return new MuleApplicationModel(minMuleVersion, requiredProduct, configs);
    }
  }
}
