/*
 * Turns a JSON schema, given as a file or as text, into a metadata type in the JSON format. Both
 * loaders wrap a TextTypeLoader around loadSchema, which parses the text, picks the root or the
 * sub-schema the type identifier points to, and walks it recursively. The schema-level typeOf
 * handles references, unions and a missing type keyword. The name-level typeOf builds objects,
 * arrays, null and simple types. A set of the references being expanded is passed down each
 * recursive path so that self-referencing definitions end instead of looping.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Loads the type a JSON schema describes: its {@code type}s, {@code properties}, {@code required} properties,
 * {@code items}, {@code anyOf}/{@code oneOf} and the references to its own definitions. The type identifier, when
 * present, is a JSON pointer such as {@code #/definitions/address} to the schema to load.
 */
public class JsonSchemaTypeLoaderFactory implements ShapeTypeLoaderFactory {

  /**
   * The loader format names the schema language, while getTypeFormat reports JSON as the format of
   * the types produced.
   */
  private static final String JSON_SCHEMA = "json-schema";

  @Override
  public String getTypeFormat() {
    return MetadataFormats.JSON.getId();
  }

  @Override
  public String getLoaderFormat() {
    return JSON_SCHEMA;
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, JsonSchemaTypeLoaderFactory::loadSchema);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, JsonSchemaTypeLoaderFactory::loadSchema);
  }

  private static Optional<MetadataType> loadSchema(String json, String typeIdentifier) {
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    // A null or empty identifier types the whole document; otherwise only the sub-schema it points
    // to is typed, though references inside it still resolve against root.
    JsonObject schema = typeIdentifier == null || typeIdentifier.isEmpty() ? root : resolvePointer(root, typeIdentifier);
    return Optional.of(typeOf(schema, root, new HashSet<>()));
  }

  private static MetadataType typeOf(JsonObject schema, JsonObject root, Set<String> references) {
    if (schema.has("$ref")) {
      String reference = schema.get("$ref").getAsString();
      // add returns false when this reference is already being expanded higher up the same path,
      // so a node whose children items point back to the node ends in an any type instead of
      // recursing forever. Removing it afterwards lets a sibling reuse the same definition in
      // full.
      if (!references.add(reference)) {
        return builder().anyType().build();
      }
      MetadataType referenced = typeOf(resolvePointer(root, reference), root, references);
      references.remove(reference);
      return referenced;
    }
    // anyOf is checked first, so a schema with both keywords yields only the anyOf union.
    for (String keyword : new String[] {"anyOf", "oneOf"}) {
      if (schema.has(keyword)) {
        UnionTypeBuilder union = builder().unionType();
        schema.getAsJsonArray(keyword).forEach(option -> union.of(typeOf(option.getAsJsonObject(), root, references)));
        return union.build();
      }
    }
    JsonElement type = schema.get("type");
    if (type != null && type.isJsonArray()) {
      UnionTypeBuilder union = builder().unionType();
      // For a list such as ["object", "null"], each member is built from this same schema, so its
      // properties apply to the object member.
      type.getAsJsonArray().forEach(typeName -> union.of(typeOf(typeName.getAsString(), schema, root, references)));
      return union.build();
    }
    if (type != null) {
      return typeOf(type.getAsString(), schema, root, references);
    }
    if (schema.has("properties")) {
      return typeOf("object", schema, root, references);
    }
    return schema.has("items") ? typeOf("array", schema, root, references) : builder().anyType().build();
  }

  private static MetadataType typeOf(String typeName, JsonObject schema, JsonObject root, Set<String> references) {
    if (typeName.equals("object")) {
      ObjectTypeBuilder objectType = builder().objectType();
      JsonElement additionalProperties = schema.get("additionalProperties");
      // The object stays closed only when additionalProperties is literally false; an absent value
      // or a schema object both allow extra keys.
      if (additionalProperties == null || additionalProperties.isJsonObject() || additionalProperties.getAsBoolean()) {
        objectType.open();
      }
      Set<String> required = new HashSet<>();
      if (schema.has("required")) {
        schema.getAsJsonArray("required").forEach(name -> required.add(name.getAsString()));
      }
      if (schema.has("properties")) {
        for (Map.Entry<String, JsonElement> property : schema.getAsJsonObject("properties").entrySet()) {
          MetadataType propertyType = typeOf(property.getValue().getAsJsonObject(), root, references);
          if (required.contains(property.getKey())) {
            objectType.addField().key(property.getKey()).value(propertyType).required();
          } else {
            objectType.addField().key(property.getKey()).value(propertyType);
          }
        }
      }
      return objectType.build();
    }
    if (typeName.equals("array")) {
      JsonElement items = schema.get("items");
      // Only a single items schema types the elements; the tuple form, an array of schemas, falls
      // back to any.
      MetadataType itemType = items != null && items.isJsonObject()
          ? typeOf(items.getAsJsonObject(), root, references)
          : builder().anyType().build();
      return builder().arrayType().of(itemType).build();
    }
    if (typeName.equals("null")) {
      return builder().nullType().build();
    }
    return TextTypeLoader.simpleType(MetadataFormats.JSON, typeName);
  }

  private static JsonObject resolvePointer(JsonObject root, String pointer) {
    if (!pointer.startsWith("#")) {
      throw new IllegalArgumentException("Only references within the schema are supported: " + pointer);
    }
    JsonObject current = root;
    // For "#/definitions/a~1b", dropping "#" and splitting gives "", "definitions" and "a~1b"; the
    // empty part is skipped, and "~1" is replaced before "~0" so "~01" correctly stays "~1". A
    // missing member yields null and the exception below.
    for (String part : pointer.substring(1).split("/")) {
      if (!part.isEmpty()) {
        current = current.getAsJsonObject(part.replace("~1", "/").replace("~0", "~"));
      }
      if (current == null) {
        throw new IllegalArgumentException("No schema found at " + pointer);
      }
    }
    return current;
  }

  private static BaseTypeBuilder builder() {
    return new BaseTypeBuilder(MetadataFormats.JSON);
  }
}
