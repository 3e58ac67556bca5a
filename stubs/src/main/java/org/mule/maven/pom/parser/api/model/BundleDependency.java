// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.pom.parser.api.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BundleDependency {

  private BundleDescriptor descriptor;
  private BundleScope scope = BundleScope.COMPILE;
  private URI bundleUri;
  private final List<BundleDependency> transitiveDependencies = new ArrayList<>();

  public BundleDescriptor getDescriptor() {
    return descriptor;
  }

  public BundleScope getScope() {
    return scope;
  }

  public URI getBundleUri() {
    return bundleUri;
  }

  public List<BundleDependency> getTransitiveDependencies() {
    return transitiveDependencies;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof BundleDependency)) {
      return false;
    }
    BundleDependency that = (BundleDependency) other;
    return Objects.equals(descriptor, that.descriptor) && scope == that.scope && Objects.equals(bundleUri, that.bundleUri);
  }

  @Override
  public int hashCode() {
    return Objects.hash(descriptor, scope, bundleUri);
  }

  public static class Builder {

    private final BundleDependency dependency = new BundleDependency();

    public Builder setDescriptor(BundleDescriptor descriptor) {
      dependency.descriptor = descriptor;
      return this;
    }

    public Builder setBundleDescriptor(BundleDescriptor descriptor) {
      return setDescriptor(descriptor);
    }

    public Builder setScope(BundleScope scope) {
      dependency.scope = scope;
      return this;
    }

    public Builder setBundleUri(URI bundleUri) {
      dependency.bundleUri = bundleUri;
      return this;
    }

    public Builder addTransitiveDependency(BundleDependency transitiveDependency) {
      dependency.transitiveDependencies.add(transitiveDependency);
      return this;
    }

    public BundleDependency build() {
      return dependency;
    }
  }
}
