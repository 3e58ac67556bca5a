package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/**
 * Loads the type a flat file schema ({@code ffd}) describes: an array of records whose fields are the schema's values,
 * each given with a {@code name} and a {@code type}.
 */
public class FlatFileTypeLoaderFactory implements ShapeTypeLoaderFactory {

  static final String FFD = "ffd";

  private static final MetadataFormat FLAT_FILE = new MetadataFormat("Flat File", "flatfile", "text/plain");
  private static final Pattern NAME_OR_TYPE = Pattern.compile("\\b(name|type)\\s*:\\s*(?:'([^']*)'|\"([^\"]*)\"|([^,}\\s]+))");

  @Override
  public String getTypeFormat() {
    return FLAT_FILE.getId();
  }

  @Override
  public String getLoaderFormat() {
    return FFD;
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, (content, typeIdentifier) -> loadRecords(FLAT_FILE, content));
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, (text, typeIdentifier) -> loadRecords(FLAT_FILE, text));
  }

  /**
   * @return the records of the given flat file schema: a field for each {@code name} followed by a {@code type}
   */
  static Optional<MetadataType> loadRecords(MetadataFormat format, String schema) {
    ObjectTypeBuilder record = new BaseTypeBuilder(format).objectType();
    Matcher matcher = NAME_OR_TYPE.matcher(schema);
    String name = null;
    while (matcher.find()) {
      String value = matcher.group(2) != null ? matcher.group(2)
          : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
      if (matcher.group(1).equals("name")) {
        name = value;
      } else if (name != null) {
        record.addField().key(name).value(TextTypeLoader.simpleType(format, value));
        name = null;
      }
    }
    return Optional.of(new BaseTypeBuilder(format).arrayType().of(record.build()).build());
  }
}
