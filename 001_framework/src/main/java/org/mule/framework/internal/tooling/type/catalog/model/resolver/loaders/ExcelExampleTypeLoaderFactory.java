/*
 * Supplies loaders for Excel examples. Each loader is a DwBasedExampleTypeLoader given the shared
 * expression language metadata service and the Excel format, so type inference happens in that
 * service-backed loader rather than here. The type format and the loader format are both the Excel
 * id.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw.DwBasedExampleTypeLoader;
import org.mule.metadata.api.TypeLoader;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

/**
 * Loads the type of an Excel example through the {@link ExpressionLanguageMetadataService}.
 */
public class ExcelExampleTypeLoaderFactory implements ExampleTypeLoaderFactory {

  /**
   * Shared by every loader this factory creates and never replaced after construction.
   */
  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

  public ExcelExampleTypeLoaderFactory(ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
  }

  @Override
  public String getTypeFormat() {
    return MetadataFormats.EXCEL.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MetadataFormats.EXCEL.getId();
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new DwBasedExampleTypeLoader(file, expressionLanguageMetadataService, MetadataFormats.EXCEL);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new DwBasedExampleTypeLoader(content, expressionLanguageMetadataService, MetadataFormats.EXCEL);
  }
}
