/*
 * Declares the contract for turning input streams, a builder context and a base URI into one types
 * catalog, failing with a checked loading exception.
 */
package org.mule.framework.internal.tooling.type.catalog.loader;

import java.io.InputStream;
import java.net.URI;

import org.mule.framework.internal.tooling.type.catalog.builder.TypesCatalogBuilderContext;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;

public interface TypesCatalogLoader {

  /**
   * Loads the given {@code files} into a {@code TypesCatalog}.
   */
  TypesCatalog loadFiles(Iterable<InputStream> files, TypesCatalogBuilderContext typesCatalogBuilderContext, URI baseUri)
      throws TypesCatalogLoadingException;
}
