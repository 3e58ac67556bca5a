/*
 * Builds fixed width record types by reusing the flat file schema parser. The loader format is the
 * same ffd id, and the schema text goes through FlatFileTypeLoaderFactory.loadRecords; only the
 * metadata format differs.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;

/**
 * Loads the type a fixed width schema ({@code ffd}) describes, as {@link FlatFileTypeLoaderFactory} does.
 */
public class FixedWidthTypeLoaderFactory implements ShapeTypeLoaderFactory {

  /**
   * Gives the built types the fixedwidth id, which is also the type format this factory answers
   * for.
   */
  private static final MetadataFormat FIXED_WIDTH = new MetadataFormat("Fixed Width", "fixedwidth", "text/plain");

  @Override
  public String getTypeFormat() {
    return FIXED_WIDTH.getId();
  }

  @Override
  public String getLoaderFormat() {
    return FlatFileTypeLoaderFactory.FFD;
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, (content, typeIdentifier) -> FlatFileTypeLoaderFactory.loadRecords(FIXED_WIDTH, content));
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, (text, typeIdentifier) -> FlatFileTypeLoaderFactory.loadRecords(FIXED_WIDTH, text));
  }
}
