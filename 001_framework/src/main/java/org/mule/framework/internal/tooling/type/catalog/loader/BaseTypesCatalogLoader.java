/*
 * Implements the loading entry point as a fixed sequence: create a catalog builder from the given
 * context, set its base URI, let a subclass fill the builder from the streams, then build the
 * catalog.
 */
package org.mule.framework.internal.tooling.type.catalog.loader;

import java.io.InputStream;
import java.net.URI;

import org.mule.framework.internal.tooling.type.catalog.builder.TypesCatalogBuilder;
import org.mule.framework.internal.tooling.type.catalog.builder.TypesCatalogBuilderContext;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;

public abstract class BaseTypesCatalogLoader implements TypesCatalogLoader {

  @Override
  public TypesCatalog loadFiles(Iterable<InputStream> files, TypesCatalogBuilderContext typesCatalogBuilderContext, URI baseURI)
      throws TypesCatalogLoadingException {
    final TypesCatalogBuilder typesCatalogBuilder = new TypesCatalogBuilder(typesCatalogBuilderContext);
    typesCatalogBuilder.baseUri(baseURI);

    loadFiles(files, typesCatalogBuilder);
    return typesCatalogBuilder.build();
  }

  /**
   * Subclasses read the streams and add their entries to the given builder; build is called only
   * after this returns.
   */
  protected abstract void loadFiles(Iterable<InputStream> files, TypesCatalogBuilder typesCatalogBuilder)
      throws TypesCatalogLoadingException;
}
