package org.mule.framework.internal.tooling.type.override.enrichment.model;

import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;

import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;

/**
 * Represents a relation between an object that can uniquely select a target component, and an {@link TypeOverrideDeclaration}.
 */
public class TypeOverrideResolver {

  private final String typeOverrideSelector;
  private final TypeOverrideDeclaration typeOverride;

  public TypeOverrideResolver(String typeOverrideSelector, TypeOverrideDeclaration typeOverride) {
    this.typeOverrideSelector = typeOverrideSelector;
    this.typeOverride = typeOverride;
  }

  /**
   * @param typeOverrideKey the {@link TypeOverrideKey} to match against
   * @return true if the {@link #typeOverride} should be applied, false otherwise
   */
  public boolean matches(TypeOverrideKey typeOverrideKey) {
    return typeOverrideKey.matches(typeOverrideSelector);
  }

  /**
   * @return the {@link TypeOverrideDeclaration} declared in this resolver
   */
  public TypeOverrideDeclaration getTypeOverride() {
    return typeOverride;
  }

}
