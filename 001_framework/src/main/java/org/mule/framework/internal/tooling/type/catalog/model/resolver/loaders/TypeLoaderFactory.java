/*
 * Describes a factory that reports its type and loader formats and builds type loaders from files
 * or inline content.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;

import org.mule.metadata.api.TypeLoader;

public interface TypeLoaderFactory {

  String getTypeFormat();

  String getLoaderFormat();

  TypeLoader createTypeLoader(File file);

  TypeLoader createTypeLoader(String content);
}
