/*
 * Makes the generic loader base build its delegate as a DwExampleTypeLoader, from either a file or
 * in-memory content. The two constructors mirror the two delegate factories, and every argument
 * goes straight to the base class.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw;

import java.io.File;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class DwBasedExampleTypeLoader extends DwBasedTypeLoader {

  public DwBasedExampleTypeLoader(File dwFile,
                                  ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                  MetadataFormat actualFormat) {
    super(dwFile, expressionLanguageMetadataService, actualFormat);
  }

  /**
   * Content-based variant. It takes the same service and format as the file form, so callers
   * choose the constructor only by where the source lives.
   */
  public DwBasedExampleTypeLoader(String dwContent,
                                  ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                  MetadataFormat actualFormat) {
    super(dwContent, expressionLanguageMetadataService, actualFormat);
  }

  /**
   * The service is read through the base class getter rather than stored here, so each delegate
   * uses whatever the base holds.
   */
  @Override
  protected TypeLoader createDelegate(File file, MetadataFormat metadataFormat) {
    return new DwExampleTypeLoader(file, metadataFormat, getExpressionLanguageMetadataService());
  }

  @Override
  protected TypeLoader createDelegate(String content, MetadataFormat metadataFormat) {
    return new DwExampleTypeLoader(content, metadataFormat, getExpressionLanguageMetadataService());
  }
}
