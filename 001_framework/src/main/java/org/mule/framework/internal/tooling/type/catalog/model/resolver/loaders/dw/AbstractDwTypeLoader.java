/*
 * Base for type loaders that read a single source, either a file or an in-memory string, and pass
 * it as a stream to a subclass that turns it into a metadata type through the expression language
 * metadata service. Each constructor requires the format and the service, and sets exactly one of
 * file or content. Every load opens a fresh stream with loadInputStream and hands it to doLoad.
 * The stream is closed when doLoad returns, so subclasses must finish reading it before they
 * return.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public abstract class AbstractDwTypeLoader implements TypeLoader {

  private final File file;
  private final MetadataFormat metadataFormat;
  private final String content;
  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

  protected AbstractDwTypeLoader(File file, MetadataFormat metadataFormat,
                                 ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    Objects.requireNonNull(file, "file");
    Objects.requireNonNull(metadataFormat, "metadataFormat");
    Objects.requireNonNull(expressionLanguageMetadataService, "expressionLanguageMetadataService");
    this.file = file;
    this.metadataFormat = metadataFormat;
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    // With content left null, loadInputStream reads from the file.
    this.content = null;
  }

  protected AbstractDwTypeLoader(String content, MetadataFormat metadataFormat,
                                 ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    Objects.requireNonNull(content, "content");
    Objects.requireNonNull(metadataFormat, "metadataFormat");
    Objects.requireNonNull(expressionLanguageMetadataService, "expressionLanguageMetadataService");
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    // With file left null, loadInputStream reads from the string.
    this.file = null;
    this.content = content;
    this.metadataFormat = metadataFormat;
  }

  @Override
  public Optional<MetadataType> load(String typeIdentifier) {
    // The one-argument form goes through the two-argument load, so both share the same stream
    // opening and closing.
    return load(typeIdentifier, null);
  }

  @Override
  public Optional<MetadataType> load(String typeIdentifier, String typeAlias) {
    // A new stream is opened on every call, so repeated loads of a file read its current contents.
    // Try-with-resources closes the stream even when doLoad throws.
    try (InputStream inputStream = loadInputStream()) {
      return doLoad(typeIdentifier, null, expressionLanguageMetadataService, metadataFormat, inputStream);
    } catch (Exception e) {
      // Any failure, including a missing file or an IOException from the subclass, reaches callers
      // wrapped in an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  protected abstract Optional<MetadataType> doLoad(String typeIdentifier, String typeAlias,
                                                   ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                                   MetadataFormat metadataFormat,
                                                   InputStream inputStream)
      throws IOException;

  protected InputStream loadInputStream() throws FileNotFoundException {
    if (file != null) {
      return new FileInputStream(file);
    } else if (content != null) {
      // The string is encoded as UTF-8, so a subclass that decodes the stream as UTF-8 gets back
      // the same text.
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    } else {
      throw new RuntimeException("Invalid file content specified.");
    }
  }
}
