/*
 * Assembles a TypesCatalog from callbacks that each describe one type. addTypesResolver only
 * records a callback. build later runs every callback, in the order added, against a fresh
 * TypesResolverBuilder and collects the resolvers they build. Because callbacks run only inside
 * build, the base URI used is the one set last before build, whatever order baseUri and
 * addTypesResolver were called in.
 */
package org.mule.framework.internal.tooling.type.catalog.builder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.mule.framework.internal.tooling.type.catalog.loader.TypesCatalogLoadingException;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolver;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolverException;

/**
 * Builds a {@link TypesCatalog} with one {@link TypeResolver} for each type declared in it.
 */
public class TypesCatalogBuilder {

  private final TypesCatalogBuilderContext context;
  private final List<Consumer<TypesResolverBuilder>> typesResolvers = new ArrayList<>();
  private URI baseUri;

  public TypesCatalogBuilder(TypesCatalogBuilderContext context) {
    this.context = context;
  }

  /**
   * @param baseUri the location that relative locations of shapes and examples are resolved against
   */
  public TypesCatalogBuilder baseUri(URI baseUri) {
    this.baseUri = baseUri;
    return this;
  }

  public TypesCatalogBuilder addTypesResolver(Consumer<TypesResolverBuilder> typesResolver) {
    typesResolvers.add(typesResolver);
    return this;
  }

  public TypesCatalog build() throws TypesCatalogLoadingException {
    List<TypeResolver> resolvers = new ArrayList<>();
    for (Consumer<TypesResolverBuilder> typesResolver : typesResolvers) {
      // A new builder per callback keeps one type's settings from leaking into the next; each gets
      // the current base URI and the context's loader registry.
      TypesResolverBuilder typesResolverBuilder = new TypesResolverBuilder(baseUri, context.getTypeLoaderRegistry());
      typesResolver.accept(typesResolverBuilder);
      try {
        resolvers.add(typesResolverBuilder.build());
      } catch (TypeResolverException e) {
        throw new TypesCatalogLoadingException(e);
      }
    }
    return new TypesCatalog(resolvers);
  }
}
