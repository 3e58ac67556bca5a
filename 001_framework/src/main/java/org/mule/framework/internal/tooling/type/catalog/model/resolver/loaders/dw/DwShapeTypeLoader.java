/*
 * Reads a type-definition text from the stream as UTF-8 and asks the expression language metadata
 * service to build a type loader from it for the given format. It then looks up the requested
 * identifier in that loader.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class DwShapeTypeLoader extends AbstractDwTypeLoader {

  public DwShapeTypeLoader(File file, MetadataFormat metadataFormat,
                           ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    super(file, metadataFormat, expressionLanguageMetadataService);
  }

  public DwShapeTypeLoader(String content, MetadataFormat metadataFormat,
                           ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    super(content, metadataFormat, expressionLanguageMetadataService);
  }

  @Override
  protected Optional<MetadataType> doLoad(String typeIdentifier, String typeAlias,
                                          ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                          MetadataFormat metadataFormat, InputStream inputStream)
      throws IOException {
    // The whole text is read here because the base class closes the stream once doLoad returns.
    String shape = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    // A new loader is built on every call, so nothing is kept between loads.
    TypeLoader typeLoader = expressionLanguageMetadataService.createTypeLoader(shape, metadataFormat);
    // Whatever Optional the service-built loader returns is passed back unchanged. Only the
    // identifier is forwarded, not the alias.
    return typeLoader.load(typeIdentifier);
  }
}
