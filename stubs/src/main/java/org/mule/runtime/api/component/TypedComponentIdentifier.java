// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.component;

public final class TypedComponentIdentifier {

  private final ComponentIdentifier identifier;
  private final ComponentType type;

  public TypedComponentIdentifier(ComponentIdentifier identifier, ComponentType type) {
    this.identifier = identifier;
    this.type = type;
  }

  public ComponentIdentifier getIdentifier() {
    return identifier;
  }

  public ComponentType getType() {
    return type;
  }

  public enum ComponentType {
    CONFIG, CONNECTION, OPERATION, SOURCE, FLOW, ROUTER, SCOPE, ROUTE, ERROR_HANDLER, UNKNOWN
  }
}
