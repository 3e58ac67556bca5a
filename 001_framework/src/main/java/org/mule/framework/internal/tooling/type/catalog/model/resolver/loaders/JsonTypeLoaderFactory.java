/*
 * Infers a type from a JSON example. loadExample parses the text with Gson, and typeOf walks the
 * tree recursively, mapping each object field to the type of its value. The type identifier is
 * ignored. Text that is not valid JSON makes Gson throw, and TextTypeLoader rethrows that as
 * IllegalArgumentException.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Loads the type of a JSON example: objects, arrays (typed by their first item), strings, numbers, booleans and nulls.
 */
public class JsonTypeLoaderFactory implements ExampleTypeLoaderFactory {

  @Override
  public String getTypeFormat() {
    return MetadataFormats.JSON.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MetadataFormats.JSON.getId();
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, JsonTypeLoaderFactory::loadExample);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, JsonTypeLoaderFactory::loadExample);
  }

  private static Optional<MetadataType> loadExample(String json, String typeIdentifier) {
    return Optional.of(typeOf(JsonParser.parseString(json)));
  }

  private static MetadataType typeOf(JsonElement example) {
    BaseTypeBuilder builder = new BaseTypeBuilder(MetadataFormats.JSON);
    if (example.isJsonObject()) {
      ObjectTypeBuilder objectType = builder.objectType();
      for (Map.Entry<String, JsonElement> field : example.getAsJsonObject().entrySet()) {
        objectType.addField().key(field.getKey()).value(typeOf(field.getValue()));
      }
      return objectType.build();
    }
    if (example.isJsonArray()) {
      JsonArray items = example.getAsJsonArray();
      // Arrays are typed by their first item only, and an empty array has items of any type: ["a",
      // 2] gives an array of strings.
      MetadataType itemType = items.isEmpty() ? new BaseTypeBuilder(MetadataFormats.JSON).anyType().build() : typeOf(items.get(0));
      return builder.arrayType().of(itemType).build();
    }
    if (example.isJsonNull()) {
      return builder.nullType().build();
    }
    // Past the object, array and null checks only a primitive remains, so getAsJsonPrimitive
    // cannot fail here.
    JsonPrimitive value = example.getAsJsonPrimitive();
    if (value.isBoolean()) {
      return builder.booleanType().build();
    }
    // Anything neither boolean nor number is a string: {"id": 1, "name": "x"} gives id as a number
    // and name as a string.
    return value.isNumber() ? builder.numberType().build() : builder.stringType().build();
  }
}
