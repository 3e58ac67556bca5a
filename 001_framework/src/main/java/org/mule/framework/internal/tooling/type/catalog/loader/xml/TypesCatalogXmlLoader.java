/*
 * Reads types catalogs from XML streams and feeds them into a catalog builder. Each stream is
 * parsed to its root element, which must match mule in the types namespace; otherwise the stream
 * adds nothing. Every catalog child is walked, and each of its type children registers one
 * resolver with the builder. A callback fills that resolver by copying the type's name and format
 * attributes and its optional shape and example children. Any failure while parsing or filling is
 * wrapped in a loading exception.
 */
package org.mule.framework.internal.tooling.type.catalog.loader.xml;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.mule.framework.internal.tooling.type.catalog.builder.TypesCatalogBuilder;
import org.mule.framework.internal.tooling.type.catalog.builder.TypesResolverBuilder;
import org.mule.framework.internal.tooling.type.catalog.loader.BaseTypesCatalogLoader;
import org.mule.framework.internal.tooling.type.catalog.loader.TypesCatalogLoadingException;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlMatcher;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TypesCatalogXmlLoader extends BaseTypesCatalogLoader {

  /**
   * Namespace shared by every element name this loader looks for.
   */
  private static final String NS_TYPES = "http://www.mulesoft.org/schema/mule/types";

  private static final QName ELEM_MULE = new QName(NS_TYPES, "mule");

  private static final QName ELEM_CATALOG = new QName(NS_TYPES, "catalog");

  private static final QName ELEM_TYPE = new QName(NS_TYPES, "type");
  private static final String ELEM_TYPE_ATTR_NAME = "name";
  private static final String ELEM_TYPE_ATTR_FORMAT = "format";

  private static final QName ELEM_SHAPE = new QName(NS_TYPES, "shape");
  private static final String ELEM_SHAPE_ATTR_FORMAT = "format";
  private static final String ELEM_SHAPE_ATTR_LOCATION = "location";
  private static final String ELEM_SHAPE_ATTR_ELEMENT = "element";

  private static final QName ELEM_EXAMPLE = new QName(NS_TYPES, "example");
  private static final String ELEM_EXAMPLE_ATTR_FORMAT = "format";
  private static final String ELEM_EXAMPLE_ATTR_LOCATION = "location";
  private static final String ELEM_EXAMPLE_ATTR_ELEMENT = "element";

  @Override
  protected void loadFiles(Iterable<InputStream> files, TypesCatalogBuilder typesCatalogBuilder)
      throws TypesCatalogLoadingException {
    // Streams are read in order, and the first failing stream ends the loop, so later streams are
    // not loaded.
    for (InputStream file : files) {
      loadStream(file, typesCatalogBuilder);
    }
  }

  protected void loadStream(InputStream stream, TypesCatalogBuilder typesCatalogBuilder) throws TypesCatalogLoadingException {
    try {
      Element rootElem = XmlUtils.parseRootElement(new InputSource(stream));
      load(rootElem, typesCatalogBuilder);
    } catch (Exception e) {
      throw new TypesCatalogLoadingException(e);
    }
  }

  private void load(Element documentElement, TypesCatalogBuilder builder) {
    // A root that does not match yields an empty Optional, so the stream is skipped without
    // failing.
    XmlMatcher.match(documentElement, ELEM_MULE).ifPresent(muleElem -> loadElemMule(muleElem, builder));
  }

  private static void loadElemMule(XmlMatcher muleElem, TypesCatalogBuilder typesCatalogBuilder) {
    muleElem.matchMany(ELEM_CATALOG).forEach(catalog -> loadElemCatalog(catalog, typesCatalogBuilder));
  }

  private static void loadElemCatalog(XmlMatcher catalogElem, TypesCatalogBuilder typesCatalogBuilder) {
    catalogElem.matchMany(ELEM_TYPE).forEach(type -> loadTypeElem(type, typesCatalogBuilder));
  }

  private static void loadTypeElem(XmlMatcher typeElem, TypesCatalogBuilder typesCatalogBuilder) {
    // The builder supplies a resolver builder to this callback, which copies this type element's
    // parts into it.
    typesCatalogBuilder.addTypesResolver(typesResolverBuilder -> typePartsToBuilder(typeElem, typesResolverBuilder));
  }

  private static void typePartsToBuilder(XmlMatcher typeElem, TypesResolverBuilder typesResolverBuilder) {
    // An absent attribute leaves the matching builder setting untouched.
    typeElem.matchAttribute(ELEM_TYPE_ATTR_NAME).ifPresent(typesResolverBuilder::name);
    typeElem.matchAttribute(ELEM_TYPE_ATTR_FORMAT).ifPresent(typesResolverBuilder::format);
    // Only a single shape and a single example child are read, through match rather than
    // matchMany.
    typeElem.match(ELEM_SHAPE).ifPresent(shape -> handleShapeElement(shape, typesResolverBuilder));
    typeElem.match(ELEM_EXAMPLE).ifPresent(example -> handleExampleElement(typesResolverBuilder, example));
  }

  private static void handleExampleElement(TypesResolverBuilder typesResolverBuilder, XmlMatcher example) {
    example.matchAttribute(ELEM_EXAMPLE_ATTR_LOCATION).ifPresent(typesResolverBuilder::exampleLocation);
    example.matchAttribute(ELEM_EXAMPLE_ATTR_FORMAT).ifPresent(typesResolverBuilder::exampleFormat);
    example.matchAttributeNode(ELEM_EXAMPLE_ATTR_ELEMENT).ifPresent(elementAttr -> {
      // The element attribute becomes a qualified name by resolving its prefix where possible;
      // otherwise the raw text goes through QName.valueOf, which accepts either the
      // {namespace}local form or a plain local name. Either way the builder receives
      // QName.toString, for example {urn:a}Order.
      QName elementQName = XmlMatcher.resolveQName(elementAttr).orElse(QName.valueOf(elementAttr.getTextContent()));
      typesResolverBuilder.exampleElement(elementQName.toString());
    });

    // Inline text of the example is passed on only when non-empty, so an element carrying only
    // attributes sets no content.
    String content = example.value();
    if (!content.isEmpty()) {
      typesResolverBuilder.exampleContent(content);
    }
  }

  private static void handleShapeElement(XmlMatcher shape, TypesResolverBuilder typesResolverBuilder) {
    shape.matchAttribute(ELEM_SHAPE_ATTR_LOCATION).ifPresent(typesResolverBuilder::shapeLocation);
    shape.matchAttribute(ELEM_SHAPE_ATTR_FORMAT).ifPresent(typesResolverBuilder::shapeFormat);
    shape.matchAttributeNode(ELEM_SHAPE_ATTR_ELEMENT).ifPresent(elementAttr -> {
      // Same element resolution as for examples, stored as the shape element.
      QName elementQName = XmlMatcher.resolveQName(elementAttr).orElse(QName.valueOf(elementAttr.getTextContent()));
      typesResolverBuilder.shapeElement(elementQName.toString());
    });

    // Inline shape text, if any, is stored as content alongside any location given.
    String content = shape.value();
    if (!content.isEmpty()) {
      typesResolverBuilder.shapeContent(content);
    }
  }

}
