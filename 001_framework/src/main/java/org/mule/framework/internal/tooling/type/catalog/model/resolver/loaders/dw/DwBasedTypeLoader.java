/*
 * Defers loading to a delegate TypeLoader that a subclass builds from either a file or inline
 * content, plus the format to report. Each instance holds exactly one of the two, as the
 * constructors enforce. Every load call builds a new delegate through getDelegate, so no delegate
 * is kept between calls.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

/**
 * A {@link TypeLoader} that hands the loading of a type on to a delegate backed by the
 * {@link ExpressionLanguageMetadataService}.
 */
public abstract class DwBasedTypeLoader implements TypeLoader {

  private final File dwFile;
  private final String dwContent;
  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
  private final MetadataFormat actualFormat;

  protected DwBasedTypeLoader(File dwFile, ExpressionLanguageMetadataService expressionLanguageMetadataService,
                              MetadataFormat actualFormat) {
    // A null source fails here with a NullPointerException naming the parameter, so getDelegate
    // can rely on one of the two fields being set.
    Objects.requireNonNull(dwFile, "dwFile");
    this.dwFile = dwFile;
    this.dwContent = null;
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.actualFormat = actualFormat;
  }

  protected DwBasedTypeLoader(String dwContent, ExpressionLanguageMetadataService expressionLanguageMetadataService,
                              MetadataFormat actualFormat) {
    Objects.requireNonNull(dwContent, "dwContent");
    this.dwFile = null;
    this.dwContent = dwContent;
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.actualFormat = actualFormat;
  }

  protected abstract TypeLoader createDelegate(File file, MetadataFormat metadataFormat);

  protected abstract TypeLoader createDelegate(String content, MetadataFormat metadataFormat);

  /**
   * Lets subclasses pass the service on when they build a delegate.
   */
  protected ExpressionLanguageMetadataService getExpressionLanguageMetadataService() {
    return expressionLanguageMetadataService;
  }

  /**
   * @return the main mime type of the given format, such as {@code application/xlsx} for Excel
   */
  static String getMimeType(MetadataFormat metadataFormat) {
    // Takes whichever mime type the set's iterator yields first; a format with no valid mime types
    // throws NoSuchElementException.
    return metadataFormat.getValidMimeTypes().iterator().next();
  }

  @Override
  public Optional<MetadataType> load(String typeIdentifier) {
    return getDelegate().load(typeIdentifier);
  }

  @Override
  public Optional<MetadataType> load(String typeIdentifier, String typeAlias) {
    return getDelegate().load(typeIdentifier, typeAlias);
  }

  private TypeLoader getDelegate() {
    // The file wins when set; otherwise the content is used, which the constructors guarantee is
    // non-null.
    return dwFile != null ? createDelegate(dwFile, actualFormat) : createDelegate(dwContent, actualFormat);
  }
}
