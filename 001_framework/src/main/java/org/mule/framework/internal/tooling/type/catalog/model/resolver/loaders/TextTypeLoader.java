package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Optional;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/**
 * A {@link TypeLoader} that reads a shape or an example, from a file or given as content, and hands its text on to a
 * {@link TextParser} of its format.
 */
final class TextTypeLoader implements TypeLoader {

  private final File file;
  private final String content;
  private final TextParser parser;

  TextTypeLoader(File file, TextParser parser) {
    this.file = file;
    this.content = null;
    this.parser = parser;
  }

  TextTypeLoader(String content, TextParser parser) {
    this.file = null;
    this.content = content;
    this.parser = parser;
  }

  @Override
  public Optional<MetadataType> load(String typeIdentifier) {
    return load(typeIdentifier, null);
  }

  @Override
  public Optional<MetadataType> load(String typeIdentifier, String typeAlias) {
    try {
      String text = file != null ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : content;
      return parser.parse(text, typeIdentifier);
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not load type from " + (file != null ? file : "the given content"), e);
    }
  }

  /**
   * @return the simple type a type name such as {@code String}, {@code integer} or {@code xs:boolean} stands for;
   *         {@code any} for the names it does not know
   */
  static MetadataType simpleType(MetadataFormat format, String typeName) {
    String name = typeName.substring(typeName.indexOf(':') + 1).toLowerCase(Locale.ROOT);
    BaseTypeBuilder builder = new BaseTypeBuilder(format);
    if (name.equals("boolean")) {
      return builder.booleanType().build();
    }
    if (name.matches("number|decimal|double|float|.*int.*|long|short|byte")) {
      return builder.numberType().build();
    }
    if (name.matches("string|.*token|normalizedstring|date.*|time|char|name|anyuri|id|qname")) {
      return builder.stringType().build();
    }
    return builder.anyType().build();
  }

  /**
   * Turns the text of a shape or example into the type it describes.
   */
  @FunctionalInterface
  interface TextParser {

    Optional<MetadataType> parse(String text, String typeIdentifier) throws Exception;
  }
}
