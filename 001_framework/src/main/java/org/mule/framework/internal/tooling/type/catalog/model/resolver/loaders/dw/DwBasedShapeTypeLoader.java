/*
 * Same structure as the example loader, except that each delegate is built as a DwShapeTypeLoader.
 * Both constructors pass their arguments unchanged to the base class, and the two overrides pick
 * the delegate for the file or content form.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw;

import java.io.File;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class DwBasedShapeTypeLoader extends DwBasedTypeLoader {

  public DwBasedShapeTypeLoader(File dwFile,
                                ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                MetadataFormat actualFormat) {
    super(dwFile, expressionLanguageMetadataService, actualFormat);
  }

  public DwBasedShapeTypeLoader(String dwContent,
                                ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                MetadataFormat actualFormat) {
    super(dwContent, expressionLanguageMetadataService, actualFormat);
  }

  /**
   * This file overload and the content overload below differ only in the source handed on. Both
   * reuse the service returned by the base class getter.
   */
  @Override
  protected TypeLoader createDelegate(File file, MetadataFormat metadataFormat) {
    return new DwShapeTypeLoader(file, metadataFormat, getExpressionLanguageMetadataService());
  }

  @Override
  protected TypeLoader createDelegate(String content, MetadataFormat metadataFormat) {
    return new DwShapeTypeLoader(content, metadataFormat, getExpressionLanguageMetadataService());
  }
}
