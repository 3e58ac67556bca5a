// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.net.URI;
import java.util.List;

public class BundleDependency {

  private BundleDescriptor descriptor;
  private BundleScope scope = BundleScope.COMPILE;
  private URI bundleUri;
  private List<BundleDependency> transitiveDependencies;

  public BundleDescriptor getDescriptor() {
    return descriptor;
  }

  public BundleScope getScope() {
    return scope;
  }

  public URI getBundleUri() {
    return bundleUri;
  }

  public List<BundleDependency> getTransitiveDependenciesList() {
    return transitiveDependencies;
  }

  public static class Builder {

    private final BundleDependency dependency = new BundleDependency();

    public Builder setDescriptor(BundleDescriptor descriptor) {
      dependency.descriptor = descriptor;
      return this;
    }

    public Builder setScope(BundleScope scope) {
      dependency.scope = scope;
      return this;
    }

    public Builder setBundleUri(URI bundleUri) {
      dependency.bundleUri = bundleUri;
      return this;
    }

    public Builder setTransitiveDependencies(List<BundleDependency> transitiveDependencies) {
      dependency.transitiveDependencies = transitiveDependencies;
      return this;
    }

    public BundleDependency build() {
      return dependency;
    }
  }
}
