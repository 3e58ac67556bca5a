// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.component;

import java.util.Objects;

public final class ComponentIdentifier {

  private final String namespace;
  private final String name;

  private ComponentIdentifier(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ComponentIdentifier
        && Objects.equals(namespace, ((ComponentIdentifier) other).namespace)
        && Objects.equals(name, ((ComponentIdentifier) other).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, name);
  }

  @Override
  public String toString() {
    return namespace + ":" + name;
  }

  public static final class Builder {

    private String namespace;
    private String name;

    public Builder namespace(String namespace) {
      this.namespace = namespace;
      return this;
    }

    /**
     * The URI is discarded here and there is no getter for it, whereas the real builder keeps it
     * on the identifier.
     */
    public Builder namespaceUri(String namespaceUri) {
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public ComponentIdentifier build() {
      return new ComponentIdentifier(namespace, name);
    }
  }
}
