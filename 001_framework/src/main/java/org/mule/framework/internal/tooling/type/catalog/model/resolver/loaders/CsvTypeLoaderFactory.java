/*
 * Builds the type a CSV schema header describes. loadColumns reads only the first line of the
 * trimmed text, splits it on commas and types each column through TextTypeLoader.simpleType. It
 * then wraps the row object in an array. The type identifier is ignored.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Loads the type a CSV shape describes: an array of rows whose fields are the columns of its first line, each
 * {@code name} (a string) or {@code name:type}.
 */
public class CsvTypeLoaderFactory implements ShapeTypeLoaderFactory {

  private static final String CSV_SCHEMA = "csv-schema";

  @Override
  public String getTypeFormat() {
    return MetadataFormats.CSV.getId();
  }

  @Override
  public String getLoaderFormat() {
    return CSV_SCHEMA;
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, CsvTypeLoaderFactory::loadColumns);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, CsvTypeLoaderFactory::loadColumns);
  }

  private static Optional<MetadataType> loadColumns(String content, String typeIdentifier) {
    ObjectTypeBuilder row = new BaseTypeBuilder(MetadataFormats.CSV).objectType();
    // For id:int, name, total:decimal the row has id and total as numbers and name as a string;
    // later lines are never split.
    for (String column : content.trim().split("\\R", 2)[0].split(",")) {
      // Limit 2 keeps a prefixed type whole: id:xs:int gives type xs:int, which simpleType reads
      // as int.
      String[] nameAndType = column.trim().split(":", 2);
      row.addField().key(nameAndType[0].trim())
          .value(TextTypeLoader.simpleType(MetadataFormats.CSV, nameAndType.length > 1 ? nameAndType[1].trim() : "string"));
    }
    return Optional.of(new BaseTypeBuilder(MetadataFormats.CSV).arrayType().of(row.build()).build());
  }
}
