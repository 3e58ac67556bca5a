// Stand-in for the Mule runtime's DataWeave service: only what this project calls.
package org.mule.stubs.services.weave;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectFieldTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.el.ExpressionCompilationException;

/**
 * Covers unions, parentheses, open and closed objects with optional keys, and arrays, but not
 * other DataWeave type syntax such as function types or generics besides Array.
 */
final class WeaveTypeParser {

  private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*(::\\w+)*|\"[^\"]*\"|'[^']*'");

  private final String text;
  private final BaseTypeBuilder builder;
  private final Function<String, Optional<MetadataType>> references;
  private int position;

  WeaveTypeParser(String text, MetadataFormat format, Function<String, Optional<MetadataType>> references) {
    this.text = text;
    this.builder = new BaseTypeBuilder(format);
    this.references = references;
  }

  MetadataType parse() {
    MetadataType type = parseUnion();
    skipSpaces();
    if (position < text.length()) {
      throw error("Unexpected `" + text.substring(position) + "`");
    }
    return type;
  }

  private MetadataType parseUnion() {
    MetadataType first = parsePrimary();
    if (!acceptUnionBar()) {
      return first;
    }
    UnionTypeBuilder union = builder.unionType().of(first);
    do {
      union.of(parsePrimary());
    } while (acceptUnionBar());
    return union.build();
  }

  private MetadataType parsePrimary() {
    if (accept('(')) {
      MetadataType type = parseUnion();
      expect(')');
      return type;
    }
    if (accept('{')) {
      return parseObject();
    }
    String name = name();
    // Only String, Number, Boolean, Any, Null and Array are built in here; any other name, such as
    // Date, must resolve as a reference or it throws, while DataWeave has more built-in types.
    switch (name) {
      case "String":
        return builder.stringType().build();
      case "Number":
        return builder.numberType().build();
      case "Boolean":
        return builder.booleanType().build();
      case "Any":
        return builder.anyType().build();
      case "Null":
        return builder.nullType().build();
      case "Array":
        expect('<');
        MetadataType item = parseUnion();
        expect('>');
        return builder.arrayType().of(item).build();
      default:
        return references.apply(name).orElseThrow(() -> error("Unable to resolve reference of: " + name));
    }
  }

  private MetadataType parseObject() {
    boolean closed = accept('|');
    ObjectTypeBuilder object = builder.objectType();
    if (!closed) {
      object.open();
    }
    while (!(closed ? accept('|') : accept('}'))) {
      String key = name();
      if (key.startsWith("\"") || key.startsWith("'")) {
        key = key.substring(1, key.length() - 1);
      }
      boolean optional = accept('?');
      expect(':');
      ObjectFieldTypeBuilder field = object.addField().key(key).value(parseUnion());
      if (!optional) {
        field.required();
      }
      accept(',');
    }
    if (closed) {
      expect('}');
    }
    return object.build();
  }

  private String name() {
    skipSpaces();
    Matcher matcher = NAME.matcher(text).region(position, text.length());
    if (!matcher.lookingAt()) {
      throw error("Expected a name at `" + text.substring(position) + "`");
    }
    position = matcher.end();
    return matcher.group();
  }

  private boolean acceptUnionBar() {
    skipSpaces();
    return !text.startsWith("|}", position) && accept('|');
  }

  private boolean accept(char expected) {
    skipSpaces();
    if (position < text.length() && text.charAt(position) == expected) {
      position++;
      return true;
    }
    return false;
  }

  private void expect(char expected) {
    if (!accept(expected)) {
      throw error("Expected `" + expected + "` at `" + text.substring(position) + "`");
    }
  }

  private void skipSpaces() {
    while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
      position++;
    }
  }

  private static ExpressionCompilationException error(String message) {
    return new ExpressionCompilationException(createStaticMessage(message));
  }
}
