/*
 * Creates type loaders that read a shape written in Weave and produce types in a fixed target
 * format, from either a file or inline content. It reports the target format id as the type format
 * and the Weave id as the loader format. Loaders built from a file and from inline content share
 * the same metadata service and target format.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.Objects;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw.DwBasedShapeTypeLoader;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class FromDwShapeTypeLoaderFactory implements ShapeTypeLoaderFactory {

  private final MetadataFormat format;
  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

  public FromDwShapeTypeLoaderFactory(MetadataFormat format, ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    Objects.requireNonNull(format, "format");
    // The metadata service is not null-checked; only the format is required.
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.format = format;
  }

  @Override
  public String getTypeFormat() {
    return format.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MetadataFormats.WEAVE.getId();
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new DwBasedShapeTypeLoader(file, expressionLanguageMetadataService, format);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new DwBasedShapeTypeLoader(content, expressionLanguageMetadataService, format);
  }

}
