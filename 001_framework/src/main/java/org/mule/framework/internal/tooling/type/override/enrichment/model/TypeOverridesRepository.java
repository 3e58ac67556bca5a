package org.mule.framework.internal.tooling.type.override.enrichment.model;

import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;

/**
 * A set of {@link TypeOverrideResolver}
 */
public class TypeOverridesRepository {

  /**
   * Kept in insertion order, with duplicates retained. Lookups scan linearly, so when several
   * resolvers match a key, the one added first always wins.
   */
  private final List<TypeOverrideResolver> allOverrides = new ArrayList<>();

  /**
   * Adds a {@link TypeOverrideResolver}.
   *
   * @param typeOverrideResolver the resolver to add
   */
  public void add(TypeOverrideResolver typeOverrideResolver) {
    allOverrides.add(typeOverrideResolver);
  }

  /**
   * @param typeOverrideKey the key to lookup the {@link TypeOverrideDeclaration}
   * @return the {@link TypeOverrideDeclaration} matching the given {@code typeOverrideKey} if it exists.
   */
  public Optional<TypeOverrideDeclaration> getTypeOverride(TypeOverrideKey typeOverrideKey) {
    // Stops at the first match, so later resolvers for the same key are never consulted.
    for (TypeOverrideResolver enrichment : allOverrides) {
      if (enrichment.matches(typeOverrideKey)) {
        return Optional.of(enrichment.getTypeOverride());
      }
    }
    return Optional.empty();
  }

  /**
   * @param typeOverrideKey the key to lookup the {@link TypeOverrideDeclaration}
   * @return an {@link ComponentMetadataTypesDescriptor} matching the given {@code typeOverrideKey} if it exists.
   * {@code null} in all fields if no override matches; otherwise the declared types, with {@code null} for the ones
   * not overridden in the {@link TypeOverrideDeclaration}.
   */
  public ComponentMetadataTypesDescriptor getComponentTypeOverride(TypeOverrideKey typeOverrideKey) {
    // Uses the same first-match rule as getTypeOverride. A declared override with no payload or
    // attributes type yields null in that slot.
    for (TypeOverrideResolver enrichment : allOverrides) {
      if (enrichment.matches(typeOverrideKey)) {
        TypeOverrideDeclaration typeOverride = enrichment.getTypeOverride();
        return new ComponentMetadataTypesDescriptor(typeOverride.getParameterTypes(),
                                                    typeOverride.getReturnPayloadType().orElse(null),
                                                    typeOverride.getReturnAttributesType().orElse(null));
      }
    }
    // With no match, the parameter map is empty rather than null, so callers can read it without a
    // null check.
    return new ComponentMetadataTypesDescriptor(Collections.emptyMap(), null, null);
  }

  /**
   * @param typeOverride and {@link Optional} typeOverride to evaluate
   * @return an {@link ComponentMetadataTypesDescriptor} for the given {@link TypeOverrideDeclaration} if it exists.
   * It will be all {@code nulls} if the given type override is not present
   */
  public ComponentMetadataTypesDescriptor getComponentTypeOverride(Optional<TypeOverrideDeclaration> typeOverride) {
    // An absent override gives the same shape as the no-match result of the key-based lookup.
    if (!typeOverride.isPresent()) {
      return new ComponentMetadataTypesDescriptor(Collections.emptyMap(), null, null);
    }
    return new ComponentMetadataTypesDescriptor(typeOverride.get().getParameterTypes(),
                                                typeOverride.get().getReturnPayloadType().orElse(null),
                                                typeOverride.get().getReturnAttributesType().orElse(null));
  }
}
