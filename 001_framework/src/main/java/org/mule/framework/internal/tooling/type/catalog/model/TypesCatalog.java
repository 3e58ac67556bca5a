/*
 * Acts as a composite type resolver: a lookup asks each stored resolver in list order and returns
 * the first non-empty result, so earlier resolvers win when several know the same identifier. An
 * empty result means no resolver matched, including when the list is empty.
 */
package org.mule.framework.internal.tooling.type.catalog.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolver;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolverException;
import org.mule.metadata.api.model.MetadataType;

public class TypesCatalog implements TypeResolver {

  private final List<TypeResolver> typeResolvers;

  public TypesCatalog(List<TypeResolver> typeResolvers) {
    // Only null is rejected; the list reference is stored as given.
    Objects.requireNonNull(typeResolvers, "typeResolvers");
    this.typeResolvers = typeResolvers;
  }

  /**
   * Maps a type id to a {@code MetadataType}.
   */
  @Override
  public Optional<MetadataType> resolveType(String typeIdentifier) throws TypeResolverException {
    try {
      for (TypeResolver resolver : typeResolvers) {
        Optional<MetadataType> metadataType = resolver.resolveType(typeIdentifier);
        if (metadataType.isPresent()) {
          return metadataType;
        }
      }
    } catch (TypeResolverException e) {
      throw e;
    } catch (Exception e) {
      throw new TypeResolverException("Exception while resolving a type", e);
    }
    return Optional.empty();
  }
}
