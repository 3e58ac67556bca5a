/*
 * Resolves a type identifier by delegating to one type loader together with a fixed element value
 * chosen at construction.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver;

import java.util.Objects;
import java.util.Optional;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataType;

public class ExampleTypeResolver implements TypeResolver {

  private final String element;
  private final TypeLoader typeLoader;

  public ExampleTypeResolver(String element, TypeLoader typeLoader) {
    Objects.requireNonNull(typeLoader, "typeLoader");
    this.typeLoader = typeLoader;
    // The element may be null; only the loader is required.
    this.element = element;
  }

  @Override
  public Optional<MetadataType> resolveType(String typeIdentifier) {
    return typeLoader.load(element, typeIdentifier);
  }
}
