// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api.serialization;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ArtifactType;
import org.mule.runtime.ast.api.xml.AstXmlParser;
import org.w3c.dom.Document;

public class ArtifactAstSerializerProvider {

  private static final String CONFIG_PREFIX = "config:";

  /**
   * The parallelize flag is ignored. This stub reads a header (artifact name, artifact type,
   * comma-separated extension names) and then XML configs, each one after a config: line. The real
   * deserializer instead reads what its matching serializer writes.
   */
  public ArtifactAstDeserializer getDeserializer(boolean parallelize) {
    return (input, extensionModelResolver) -> {
      BufferedReader reader = new BufferedReader(new InputStreamReader(input, UTF_8));
      String artifactName = reader.readLine();
      ArtifactType artifactType = ArtifactType.valueOf(reader.readLine().trim());
      Set<ExtensionModel> extensionModels = Arrays.stream(reader.readLine().split(","))
          .map(String::trim).map(extensionModelResolver).filter(Objects::nonNull).collect(Collectors.toSet());
      List<Pair<String, StringBuilder>> configs = new ArrayList<>();
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (line.startsWith(CONFIG_PREFIX)) {
          configs.add(new Pair<>(line.substring(CONFIG_PREFIX.length()), new StringBuilder()));
        } else if (!configs.isEmpty()) {
          configs.get(configs.size() - 1).getSecond().append(line).append('\n');
        }
      }
      List<Pair<String, Document>> documents = new ArrayList<>();
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        for (Pair<String, StringBuilder> config : configs) {
          documents.add(new Pair<>(config.getFirst(), factory.newDocumentBuilder()
              .parse(new ByteArrayInputStream(config.getSecond().toString().getBytes(UTF_8)))));
        }
      } catch (Exception e) {
        throw new IOException("Cannot read the serialized artifact AST of '" + artifactName + "'", e);
      }
      return AstXmlParser.builder().withExtensionModels(extensionModels).withArtifactType(artifactType).build()
          .parseDocument(artifactName, documents);
    };
  }
}
