package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlMatcher;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlUtils;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.xml.sax.InputSource;

/**
 * Loads the type of an element declared in an XML schema: an object with one field, the element, typed by its built-in,
 * named or inline simple and complex type; attributes become {@code @name} fields and elements that may repeat become
 * arrays. The type identifier ({@code {namespace}localName}) names the top level element; the first one is used without it.
 */
public class XmlSchemaTypeLoaderFactory implements ShapeTypeLoaderFactory {

  private static final String XSD = "xsd";
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
  private static final QName ELEMENT = new QName(XS, "element");
  private static final QName ATTRIBUTE = new QName(XS, "attribute");
  private static final QName COMPLEX_TYPE = new QName(XS, "complexType");
  private static final QName SIMPLE_TYPE = new QName(XS, "simpleType");
  private static final QName RESTRICTION = new QName(XS, "restriction");
  private static final Set<String> PARTICLES = Set.of("sequence", "all", "choice");

  @Override
  public String getTypeFormat() {
    return MetadataFormats.XML.getId();
  }

  @Override
  public String getLoaderFormat() {
    return XSD;
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, XmlSchemaTypeLoaderFactory::loadSchema);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, XmlSchemaTypeLoaderFactory::loadSchema);
  }

  private static Optional<MetadataType> loadSchema(String xsd, String typeIdentifier) throws Exception {
    XmlMatcher schema = XmlMatcher.match(XmlUtils.parseRootElement(new InputSource(new StringReader(xsd))), new QName(XS, "schema"))
        .orElseThrow(() -> new IllegalArgumentException("Not an XML schema"));
    // Without an identifier, the first top-level `xs:element` is used. Otherwise only the local
    // part is compared and the namespace is ignored: "{urn:a}order" and "order" both pick
    // `<xs:element name="order">`. No match gives an empty result rather than an error.
    Optional<XmlMatcher> element = typeIdentifier == null
        ? schema.matchMany(ELEMENT).stream().findFirst()
        : topLevel(schema, ELEMENT, QName.valueOf(typeIdentifier).getLocalPart());
    return element.map(declaration -> {
      ObjectTypeBuilder document = builder().objectType();
      // A top-level element without a `name` attribute fails here.
      document.addField().key(declaration.requireAttribute("name")).value(elementType(declaration, schema, new HashSet<>()));
      return document.build();
    });
  }

  private static MetadataType elementType(XmlMatcher declaration, XmlMatcher schema, Set<String> typesInProgress) {
    Optional<String> reference = declaration.matchAttribute("ref");
    // The "element " prefix keeps element references apart from complex type names in the same
    // in-progress set. An element and a type can both be called "order" without one looking like a
    // cycle of the other.
    String referenceKey = "element " + reference.map(XmlSchemaTypeLoaderFactory::localName).orElse("");
    MetadataType type = reference.isPresent()
        ? topLevel(schema, ELEMENT, localName(reference.get()))
            .filter(referenced -> typesInProgress.add(referenceKey))
            .map(referenced -> {
              MetadataType referencedType = elementType(referenced, schema, typesInProgress);
              // Removed after the recursion, so that two sibling references to the same element
              // are not mistaken for a cycle.
              typesInProgress.remove(referenceKey);
              return referencedType;
            })
            .orElseGet(() -> builder().anyType().build())
        : declaredType(declaration, schema, typesInProgress);
    String maxOccurs = declaration.matchAttribute("maxOccurs").orElse("1");
    // Any other value, such as "unbounded" or "5", turns the type into an array. "0" and a missing
    // `maxOccurs` keep the single type. `minOccurs` is not looked at.
    return maxOccurs.equals("1") || maxOccurs.equals("0") ? type : builder().arrayType().of(type).build();
  }

  private static MetadataType declaredType(XmlMatcher declaration, XmlMatcher schema, Set<String> typesInProgress) {
    Optional<String> typeName = declaration.matchAttribute("type");
    if (typeName.isPresent()) {
      String name = localName(typeName.get());
      Optional<XmlMatcher> complexType = topLevel(schema, COMPLEX_TYPE, name);
      if (complexType.isPresent()) {
        // A named complex type that is already being resolved, directly or through other types,
        // becomes anyType instead of recursing forever.
        if (!typesInProgress.add(name)) {
          return builder().anyType().build();
        }
        MetadataType type = complexType(complexType.get(), schema, typesInProgress);
        typesInProgress.remove(name);
        return type;
      }
      // A name that is neither a top-level complex nor simple type is handed on as a built-in
      // type. Only its local part is passed, so "xs:int" goes through as "int".
      return topLevel(schema, SIMPLE_TYPE, name).map(XmlSchemaTypeLoaderFactory::simpleType)
          .orElseGet(() -> TextTypeLoader.simpleType(MetadataFormats.XML, name));
    }
    // With no `type` attribute, the inline complex type wins over an inline simple type. With
    // neither, the result is anyType.
    return declaration.match(COMPLEX_TYPE).map(complexType -> complexType(complexType, schema, typesInProgress))
        .orElseGet(() -> declaration.match(SIMPLE_TYPE).map(XmlSchemaTypeLoaderFactory::simpleType)
            .orElseGet(() -> builder().anyType().build()));
  }

  private static MetadataType complexType(XmlMatcher complexType, XmlMatcher schema, Set<String> typesInProgress) {
    ObjectTypeBuilder objectType = builder().objectType();
    // Attributes take their name from `name` or else from the local part of `ref`, prefixed with
    // "@". They never become arrays, because `maxOccurs` is only read for elements.
    complexType.matchMany(ATTRIBUTE).forEach(attribute -> objectType.addField()
        .key("@" + attribute.matchAttribute("name").orElseGet(() -> localName(attribute.requireAttribute("ref"))))
        .value(declaredType(attribute, schema, typesInProgress)));
    addElements(complexType, objectType, schema, typesInProgress);
    return objectType.build();
  }

  private static void addElements(XmlMatcher group, ObjectTypeBuilder objectType, XmlMatcher schema,
                                  Set<String> typesInProgress) {
    // Only direct children are scanned. Elements become fields, and sequence/all/choice groups are
    // flattened into the same object, so every branch of a choice becomes a field. Any other child
    // kind is skipped here.
    group.matchAll().forEach(child -> {
      String kind = child.element().getLocalName();
      if (kind.equals("element")) {
        String name = child.matchAttribute("name").orElseGet(() -> localName(child.requireAttribute("ref")));
        objectType.addField().key(name).value(elementType(child, schema, typesInProgress));
      } else if (PARTICLES.contains(kind)) {
        addElements(child, objectType, schema, typesInProgress);
      }
    });
  }

  private static MetadataType simpleType(XmlMatcher simpleType) {
    // Only the restriction's `base` is used, and facets are ignored. A simple type without a
    // restriction, such as a list or union, becomes a string.
    return simpleType.match(RESTRICTION).flatMap(restriction -> restriction.matchAttribute("base"))
        .map(base -> TextTypeLoader.simpleType(MetadataFormats.XML, base))
        .orElseGet(() -> builder().stringType().build());
  }

  private static Optional<XmlMatcher> topLevel(XmlMatcher schema, QName kind, String name) {
    // When several top-level declarations of a kind share a name, the first one in document order
    // wins.
    return schema.matchMany(kind).stream().filter(declaration -> declaration.matchAttribute("name").filter(name::equals).isPresent())
        .findFirst();
  }

  private static String localName(String qualifiedName) {
    // indexOf gives -1 when there is no colon, so the whole string is kept: "xs:int" gives "int",
    // and "int" stays "int".
    return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
  }

  private static BaseTypeBuilder builder() {
    return new BaseTypeBuilder(MetadataFormats.XML);
  }
}
