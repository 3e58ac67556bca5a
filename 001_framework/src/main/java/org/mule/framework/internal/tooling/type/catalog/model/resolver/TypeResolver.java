package org.mule.framework.internal.tooling.type.catalog.model.resolver;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public interface TypeResolver {

  /**
   * Maps a type id to a {@code MetadataType}.
   */
  Optional<MetadataType> resolveType(String typeIdentifier) throws TypeResolverException;
}
