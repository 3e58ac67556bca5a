// Stand-in for the Mule runtime's DataWeave service: only what this project calls.
package org.mule.stubs.services.weave;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NullType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.VoidType;
import org.mule.metadata.message.api.MuleEventMetadataType;
import org.mule.metadata.message.api.MuleEventMetadataTypeBuilder;
import org.mule.metadata.message.api.el.ModuleDefinition;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.el.ExpressionCompilationException;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class WeaveExpressionLanguageMetadataService implements ExpressionLanguageMetadataService {

  private static final BaseTypeBuilder TYPES = new BaseTypeBuilder(MetadataFormat.JAVA);
  private static final List<Class<? extends MetadataType>> KINDS =
      List.of(StringType.class, NumberType.class, BooleanType.class, NullType.class, VoidType.class, FunctionType.class);
  private static final Pattern DECLARATION = Pattern.compile("(?m)^\\s*type\\s+(\\w+)\\s*=");
  private static final MessageLocation START = new MessageLocation(1, 1);
  private static final MetadataFormat EXCEL = new MetadataFormat("Excel", "excel", "application/xlsx");

  @Override
  public String getName() {
    return "DataWeave service";
  }

  @Override
  public void getInputType(String expression, MetadataType output, MuleEventMetadataTypeBuilder builder,
                           MessageCallback callback) {
    WeaveExpression parsed;
    try {
      parsed = WeaveExpression.parse(expression);
    } catch (ExpressionCompilationException e) {
      // Errors always carry the location 1:1 in this stub, not the position in the expression that
      // DataWeave reports.
      callback.error(e.getMessage(), START);
      return;
    }
    List<String> path = parsed.getPath();
    MetadataType expected = output == null ? TYPES.anyType().build() : output;
    if (parsed.isLiteral()) {
      return;
    }
    switch (path.get(0)) {
      case "payload":
        builder.message().payload(nest(path.subList(1, path.size()), expected));
        break;
      case "attributes":
        builder.message().attributes(nest(path.subList(1, path.size()), expected));
        break;
      case "vars":
        if (path.size() > 1) {
          builder.addVariable(path.get(1), nest(path.subList(2, path.size()), expected));
        }
        break;
      default:
    }
  }

  private static MetadataType nest(List<String> keys, MetadataType type) {
    MetadataType nested = type;
    for (int index = keys.size() - 1; index >= 0; index--) {
      ObjectTypeBuilder object = TYPES.objectType().open();
      object.addField().key(keys.get(index)).value(nested).required();
      nested = object.build();
    }
    return nested;
  }

  @Override
  public MetadataType getOutputType(TypeBindings typeBindings, String expression, MessageCallback callback) {
    WeaveExpression parsed;
    try {
      parsed = WeaveExpression.parse(expression);
    } catch (ExpressionCompilationException e) {
      callback.error(e.getMessage(), START);
      return TYPES.anyType().build();
    }
    if (parsed.isLiteral()) {
      return literalType(parsed.getLiteral());
    }
    List<String> path = parsed.getPath();
    Optional<MetadataType> root = rootType(typeBindings, path.get(0));
    if (!root.isPresent()) {
      callback.error("Unable to resolve reference of: " + path.get(0), START);
      return TYPES.anyType().build();
    }
    MetadataType type = root.get();
    for (String key : path.subList(1, path.size())) {
      type = select(type, key, callback);
    }
    return type;
  }

  @Override
  public MetadataType getOutputType(TypeBindings typeBindings, String expression, String outputMimeType,
                                    MessageCallback callback) {
    // The output MIME type is ignored here, whereas DataWeave uses it to decide the output format
    // of the result.
    return getOutputType(typeBindings, expression, callback);
  }

  private static Optional<MetadataType> rootType(TypeBindings typeBindings, String name) {
    MuleEventMetadataType event = typeBindings.getEventType();
    switch (name) {
      case "payload":
        return Optional.of(event.getMessageType().getPayloadType().orElseGet(() -> TYPES.anyType().build()));
      case "attributes":
        return Optional.of(event.getMessageType().getAttributesType().orElseGet(() -> TYPES.anyType().build()));
      case "vars":
        return Optional.of(event.getVariables());
      case "error":
        return event.getErrorType();
      default:
        return typeBindings.lookup(name);
    }
  }

  private static MetadataType select(MetadataType type, String key, MessageCallback callback) {
    if (type instanceof ObjectType) {
      ObjectType object = (ObjectType) type;
      Optional<ObjectFieldType> field = object.getFieldByName(key);
      if (field.isPresent()) {
        return field.get().getValue();
      }
      if (object.isOpen()) {
        return TYPES.anyType().build();
      }
    } else if (type instanceof AnyType) {
      return type;
    }
    callback.error("Unable to select `" + key + "` from " + type, START);
    return TYPES.anyType().build();
  }

  private static MetadataType literalType(Object value) {
    if (value instanceof String) {
      return TYPES.stringType().build();
    }
    if (value instanceof Number) {
      return TYPES.numberType().build();
    }
    if (value instanceof Boolean) {
      return TYPES.booleanType().build();
    }
    return TYPES.nullType().build();
  }

  @Override
  public MetadataType getMetadataFromSample(InputStream sample, Map<String, Object> readerProperties, String mimeType) {
    // Only Excel and CSV samples are supported here, and only their header rows are read; other
    // MIME types throw, where DataWeave also infers types from formats such as JSON and XML.
    if (EXCEL.getValidMimeTypes().contains(mimeType)) {
      return workbook(sample);
    }
    if (!MetadataFormat.CSV.getValidMimeTypes().contains(mimeType)) {
      throw new IllegalArgumentException("Samples of " + mimeType + " are not supported");
    }
    String header;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(sample, StandardCharsets.UTF_8))) {
      header = reader.readLine();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return rows(MetadataFormat.CSV, header == null ? new String[0]
        : header.split(String.valueOf(readerProperties.getOrDefault("separator", ",")), -1));
  }

  private static MetadataType rows(MetadataFormat format, String... columns) {
    ObjectTypeBuilder row = new BaseTypeBuilder(format).objectType();
    for (String column : columns) {
      row.addField().key(column.trim()).value(new BaseTypeBuilder(format).stringType().build());
    }
    return new BaseTypeBuilder(format).arrayType().of(row.build()).build();
  }

  private static MetadataType workbook(InputStream sample) {
    ObjectTypeBuilder sheets = new BaseTypeBuilder(EXCEL).objectType();
    DataFormatter cells = new DataFormatter();
    try (XSSFWorkbook workbook = new XSSFWorkbook(sample)) {
      for (Sheet sheet : workbook) {
        Row header = sheet.getRow(sheet.getFirstRowNum());
        sheets.addField().key(sheet.getSheetName()).value(rows(EXCEL, header == null ? new String[0]
            : StreamSupport.stream(header.spliterator(), false).map(cells::formatCellValue).toArray(String[]::new)));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return sheets.build();
  }

  @Override
  public boolean isAssignable(MetadataType assignment, MetadataType expected, MessageCallback callback) {
    return assignable(assignment, expected);
  }

  private static boolean assignable(MetadataType assignment, MetadataType expected) {
    if (expected instanceof AnyType || assignment instanceof AnyType) {
      return true;
    }
    if (assignment instanceof UnionType) {
      return ((UnionType) assignment).getTypes().stream().allMatch(type -> assignable(type, expected));
    }
    if (expected instanceof UnionType) {
      return ((UnionType) expected).getTypes().stream().anyMatch(type -> assignable(assignment, type));
    }
    if (expected instanceof ObjectType) {
      return assignment instanceof ObjectType && ((ObjectType) expected).getFields().stream()
          .allMatch(field -> ((ObjectType) assignment).getFieldByName(field.getKey().getName().getLocalPart())
              .map(actual -> assignable(actual.getValue(), field.getValue()))
              .orElse(!field.isRequired()));
    }
    if (expected instanceof ArrayType) {
      return assignment instanceof ArrayType
          && assignable(((ArrayType) assignment).getType(), ((ArrayType) expected).getType());
    }
    return KINDS.stream().filter(kind -> kind.isInstance(expected)).anyMatch(kind -> kind.isInstance(assignment));
  }

  @Override
  public Map<String, MetadataType> resolveAssignment(MetadataType assignment, MetadataType expected,
                                                     MessageCallback callback) {
    // Always an empty map in this stub, so no type variables are ever resolved.
    return Map.of();
  }

  @Override
  public MetadataType substitute(MetadataType assignment, Map<String, MetadataType> substitution) {
    // Returns the type unchanged, ignoring the substitution map that the real service applies.
    return assignment;
  }

  @Override
  public MetadataType unify(List<MetadataType> metadataTypes) {
    // Throws in this stub; the real service computes a result from the given types.
    throw new UnsupportedOperationException("unify");
  }

  @Override
  public MetadataType intersect(List<MetadataType> metadataTypes) {
    // Throws in this stub; the real service computes a result from the given types.
    throw new UnsupportedOperationException("intersect");
  }

  @Override
  public MetadataTypeSerializer getTypeSerializer() {
    return new MetadataTypeSerializer() {};
  }

  @Override
  public TypeLoader createTypeLoader(String content, MetadataFormat metadataFormat) {
    return createTypeLoader(content, metadataFormat, List.of());
  }

  @Override
  public TypeLoader createTypeLoader(String content, MetadataFormat metadataFormat, Collection<ModuleDefinition> modules) {
    // Only top-level `type X =` declarations are read, each running up to the next one, and their
    // bodies go through a small parser; the DataWeave service compiles the full type language.
    Map<String, String> declarations = new LinkedHashMap<>();
    Matcher matcher = DECLARATION.matcher(content);
    String name = null;
    int start = 0;
    while (matcher.find()) {
      if (name != null) {
        declarations.put(name, content.substring(start, matcher.start()));
      }
      name = matcher.group(1);
      start = matcher.end();
    }
    if (name != null) {
      declarations.put(name, content.substring(start));
    }
    return new TypeLoader() {

      @Override
      public Optional<MetadataType> load(String typeIdentifier) {
        String declaration = declarations.get(typeIdentifier);
        if (declaration == null) {
          return Optional.empty();
        }
        return Optional.of(new WeaveTypeParser(declaration.trim(), metadataFormat,
                                               reference -> declarations.containsKey(reference) ? load(reference)
                                                   : moduleType(reference, modules)).parse());
      }

      @Override
      public Optional<MetadataType> load(String typeIdentifier, String typeAlias) {
        // The alias is ignored in this stub.
        return load(typeIdentifier);
      }
    };
  }

  @Override
  public ModuleDefinition moduleDefinition(String nameIdentifier, Collection<ModuleDefinition> modules)
      throws ExpressionCompilationException {
    // Throws in this stub instead of building a module definition.
    throw new UnsupportedOperationException("moduleDefinition");
  }

  @Override
  public MetadataType evaluateTypeExpression(String typeExpression, Collection<ModuleDefinition> modules)
      throws ExpressionCompilationException {
    // Throws in this stub instead of evaluating the type expression.
    throw new UnsupportedOperationException("evaluateTypeExpression");
  }

  private static Optional<MetadataType> moduleType(String reference, Collection<ModuleDefinition> modules) {
    int separator = reference.lastIndexOf("::");
    String moduleName = separator < 0 ? null : reference.substring(0, separator);
    String typeName = reference.substring(separator < 0 ? 0 : separator + 2);
    return modules.stream().filter(module -> moduleName == null || module.name().equals(moduleName))
        .map(module -> module.declarations().get(typeName)).filter(type -> type != null).findFirst();
  }
}
