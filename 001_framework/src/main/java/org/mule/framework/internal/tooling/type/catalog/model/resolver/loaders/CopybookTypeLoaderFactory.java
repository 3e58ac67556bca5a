/*
 * Derives a flat record type from COBOL copybook text. loadRecord scans for each level-numbered
 * item that carries a PIC or PICTURE clause and adds one field per item. Group items end at their
 * period without a picture and so add no field. The type identifier is ignored, and a copybook
 * with no elementary items yields an object with no fields.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Loads the type of the record a COBOL copybook describes: a field for each elementary item ({@code PIC}), a number
 * when its picture is numeric and a string otherwise.
 */
public class CopybookTypeLoaderFactory implements ShapeTypeLoaderFactory {

  /**
   * Group 1 is the item name and group 2 the picture up to whitespace or a period; for 05 CUST-ID
   * PIC S9(5)V99. they are CUST-ID and S9(5)V99.
   */
  private static final Pattern ELEMENTARY_ITEM =
      Pattern.compile("\\b\\d{2}\\s+([A-Za-z0-9-]+)[^.]*?\\bPIC(?:TURE)?\\s+(?:IS\\s+)?([^\\s.]+)", Pattern.CASE_INSENSITIVE);

  @Override
  public String getTypeFormat() {
    return MetadataFormats.COPYBOOK.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MetadataFormats.COPYBOOK.getId();
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, CopybookTypeLoaderFactory::loadRecord);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, CopybookTypeLoaderFactory::loadRecord);
  }

  private static Optional<MetadataType> loadRecord(String copybook, String typeIdentifier) {
    ObjectTypeBuilder record = new BaseTypeBuilder(MetadataFormats.COPYBOOK).objectType();
    Matcher matcher = ELEMENTARY_ITEM.matcher(copybook);
    while (matcher.find()) {
      if (!matcher.group(1).equalsIgnoreCase("FILLER")) {
        BaseTypeBuilder builder = new BaseTypeBuilder(MetadataFormats.COPYBOOK);
        // Only pictures starting with 9 or S9 count as numbers: S9(5)V99 gives a number, X(20) or
        // Z9 a string.
        boolean numeric = matcher.group(2).toUpperCase().matches("S?9.*");
        record.addField().key(matcher.group(1)).value(numeric ? builder.numberType().build() : builder.stringType().build());
      }
    }
    return Optional.of(record.build());
  }
}
