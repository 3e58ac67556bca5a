/*
 * Infers a metadata type from a sample document. The whole stream is passed to the expression
 * language metadata service along with the mime type that DwBasedTypeLoader.getMimeType returns
 * for the format. The type the service returns is wrapped as a present Optional.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.dw;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class DwExampleTypeLoader extends AbstractDwTypeLoader {

  public DwExampleTypeLoader(File file, MetadataFormat metadataFormat,
                             ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    super(file, metadataFormat, expressionLanguageMetadataService);
  }

  public DwExampleTypeLoader(String content, MetadataFormat metadataFormat,
                             ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    super(content, metadataFormat, expressionLanguageMetadataService);
  }

  @Override
  protected Optional<MetadataType> doLoad(String typeIdentifier, String typeAlias,
                                          ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                          MetadataFormat metadataFormat, InputStream inputStream) {
    // An empty property map is passed, so no extra options go with the sample.
    Map<String, Object> properties = new HashMap<>();

    // The type identifier and alias play no part here. Optional.of throws NullPointerException if
    // the service returns null.
    return Optional.of(expressionLanguageMetadataService.getMetadataFromSample(inputStream, properties,
                                                                               DwBasedTypeLoader.getMimeType(metadataFormat)));
  }
}
