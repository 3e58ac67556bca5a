package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.util.Pair;

/**
 * A registry of type loader factories. By default includes:
 * <ul>
 *   <li>Json Example</li>
 *   <li>Xml Example</li>
 *   <li>Csv Example</li>
 *   <li>Excel Example</li>
 *   <li>Json Schema</li>
 *   <li>Xml Schema</li>
 *   <li>Java</li>
 *   <li>Csv</li>
 *   <li>Map</li>
 *   <li>Copybook Schema</li>
 *   <li>Fixed Width Schema</li>
 *   <li>Flat file Schema</li>
 *   <li>Csv from a Dw shape</li>
 *   <li>Excel from a Dw shape</li>
 *   <li>Java from a Dw shape</li>
 *   <li>Xml from a Dw shape</li>
 *   <li>Json from a Dw shape</li>
 * </ul>
 */
public class TypeLoaderRegistry {

  private final Map<Pair<String, String>, TypeLoaderFactory> typeLoaderFactoryMap;

  public TypeLoaderRegistry(ExpressionLanguageMetadataService expressionLanguageMetadataService, ClassLoader classLoader) {
    this.typeLoaderFactoryMap = new HashMap<>();
    register(new JsonTypeLoaderFactory());
    register(new XmlTypeLoaderFactory());
    register(new CsvExampleTypeLoaderFactory(expressionLanguageMetadataService));
    register(new ExcelExampleTypeLoaderFactory(expressionLanguageMetadataService));
    register(new JsonSchemaTypeLoaderFactory());
    register(new XmlSchemaTypeLoaderFactory());
    register(new JavaTypeLoaderFactory(classLoader));
    register(new CsvTypeLoaderFactory());
    register(new MapTypeLoaderFactory());
    register(new CopybookTypeLoaderFactory());
    register(new FixedWidthTypeLoaderFactory());
    register(new FlatFileTypeLoaderFactory());
    register(new FromDwShapeTypeLoaderFactory(MetadataFormats.CSV, expressionLanguageMetadataService));
    register(new FromDwShapeTypeLoaderFactory(MetadataFormats.EXCEL, expressionLanguageMetadataService));
    register(new FromDwShapeTypeLoaderFactory(MetadataFormats.JAVA, expressionLanguageMetadataService));
    register(new FromDwShapeTypeLoaderFactory(MetadataFormats.XML, expressionLanguageMetadataService));
    register(new FromDwShapeTypeLoaderFactory(MetadataFormats.JSON, expressionLanguageMetadataService));
  }

  public void register(TypeLoaderFactory typeLoaderFactory) {
    if (this.typeLoaderFactoryMap.put(new Pair<>(typeLoaderFactory.getTypeFormat(), typeLoaderFactory.getLoaderFormat()),
                                      typeLoaderFactory) != null) {

      throw new IllegalStateException("Type loader factory already registered: " + typeLoaderFactory);
    }
  }

  public Optional<TypeLoaderFactory> getFactory(String typeFormat, String loaderFormat) {
    return Optional.ofNullable(typeLoaderFactoryMap.get(new Pair<>(typeFormat, loaderFormat)));
  }
}
