// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

import java.util.Set;

public abstract class MuleDeployableModel {

  private final String minMuleVersion;
  private final Product requiredProduct;
  private final Set<String> configs;

  protected MuleDeployableModel(String minMuleVersion, Product requiredProduct, Set<String> configs) {
    this.minMuleVersion = minMuleVersion;
    this.requiredProduct = requiredProduct;
    this.configs = configs;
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
