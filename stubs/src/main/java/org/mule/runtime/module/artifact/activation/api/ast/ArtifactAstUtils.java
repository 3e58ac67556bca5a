// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.ast;

import static java.util.stream.Collectors.toList;

import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

public final class ArtifactAstUtils {

  public static ArtifactAst parseAndBuildAppExtensionModel(String artifactName, Map<String, Document> documents,
                                                           AstXmlParserSupplier parserSupplier,
                                                           Set<ExtensionModel> extensions, boolean disableValidations,
                                                           ClassLoader classLoader, MuleConfiguration muleConfiguration,
                                                           ExpressionLanguageMetadataService expressionLanguageMetadataService)
      throws ConfigurationException {
    // Only parses with the given extensions: the class loader, configuration and metadata service
    // are ignored and no application extension model is built, unlike the Mule runtime.
    return parserSupplier.getParser(extensions, disableValidations)
        .parseDocument(artifactName, documents.entrySet().stream()
            .map(entry -> new Pair<>(entry.getKey(), entry.getValue()))
            .collect(toList()));
  }

  public static ArtifactAst parseAndBuildAppExtensionModel(String artifactName, ConfigResource[] configResources,
                                                           AstXmlParserSupplier parserSupplier,
                                                           Set<ExtensionModel> extensions, boolean disableValidations,
                                                           ClassLoader classLoader, MuleConfiguration muleConfiguration,
                                                           ExpressionLanguageMetadataService expressionLanguageMetadataService)
      throws ConfigurationException {
    return parserSupplier.getParser(extensions, disableValidations).parse(artifactName, configResources);
  }
}
