/*
 * Describes a Java map from key=type lines. loadMap parses them with java.util.Properties, so
 * colon separators, # and ! comments and continuation lines follow the properties format. Each
 * type name is mapped through TextTypeLoader.simpleType. The type identifier is ignored.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.io.StringReader;
import java.util.Optional;
import java.util.Properties;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Loads the type of a Java map: an open object whose known keys are listed as {@code key=type} lines.
 */
public class MapTypeLoaderFactory implements ShapeTypeLoaderFactory {

  private static final String MAP = "map";

  @Override
  public String getTypeFormat() {
    return MetadataFormats.JAVA.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MAP;
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, MapTypeLoaderFactory::loadMap);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, MapTypeLoaderFactory::loadMap);
  }

  private static Optional<MetadataType> loadMap(String content, String typeIdentifier) throws Exception {
    Properties entries = new Properties();
    entries.load(new StringReader(content));
    // open() lets the map hold keys beyond those listed.
    ObjectTypeBuilder objectType = new BaseTypeBuilder(MetadataFormats.JAVA).objectType().open();
    // Sorting the keys gives a stable field order, since Properties keeps none: name=String and
    // age=int give age as a number, then name as a string; a repeated key keeps its last value.
    entries.stringPropertyNames().stream().sorted().forEach(key -> objectType.addField().key(key)
        .value(TextTypeLoader.simpleType(MetadataFormats.JAVA, entries.getProperty(key).trim())));
    return Optional.of(objectType.build());
  }
}
