/*
 * Infers a type from an XML example. loadExample parses the text and picks either the root or the
 * first element, found depth-first, that XmlMatcher matches against the type identifier. It wraps
 * the type typeOf builds for that element in a one-field object keyed by its local name. typeOf
 * recurses through child elements, so the type mirrors the example's nesting. When the identifier
 * matches no element, the loader returns an empty result rather than failing.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlMatcher;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlUtils;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Loads the type of an XML example: an object with one field, the root element (or the element named by the type
 * identifier, {@code {namespace}localName}), whose attributes ({@code @name}) and child elements are its fields; repeated
 * children are arrays and elements with text only are strings.
 */
public class XmlTypeLoaderFactory implements ExampleTypeLoaderFactory {

  @Override
  public String getTypeFormat() {
    return MetadataFormats.XML.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MetadataFormats.XML.getId();
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, XmlTypeLoaderFactory::loadExample);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, XmlTypeLoaderFactory::loadExample);
  }

  private static Optional<MetadataType> loadExample(String xml, String typeIdentifier) throws Exception {
    Element root = XmlUtils.parseRootElement(new InputSource(new StringReader(xml)));
    // QName.valueOf reads {urn:shop}order as namespace urn:shop and local name order; text without
    // braces is a local name with no namespace.
    Optional<Element> element = typeIdentifier == null ? Optional.of(root) : find(root, QName.valueOf(typeIdentifier));
    return element.map(found -> {
      ObjectTypeBuilder document = builder().objectType();
      document.addField().key(found.getLocalName()).value(typeOf(found));
      return document.build();
    });
  }

  private static MetadataType typeOf(Element element) {
    // Children are grouped by local name in order of first appearance, so namespaces do not
    // separate elements, and the group size tells repeated elements apart.
    Map<String, List<Element>> children = new LinkedHashMap<>();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        children.computeIfAbsent(child.getLocalName(), name -> new ArrayList<>()).add((Element) child);
      }
    }
    List<Attr> attributes = new ArrayList<>();
    NamedNodeMap attributeNodes = element.getAttributes();
    for (int index = 0; index < attributeNodes.getLength(); index++) {
      Attr attribute = (Attr) attributeNodes.item(index);
      // Namespace declarations such as xmlns or xmlns:p are not data and give no field.
      if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
        attributes.add(attribute);
      }
    }
    // An element with neither children nor attributes is a string whatever its text, even an empty
    // one; text beside attributes or children is not represented.
    if (children.isEmpty() && attributes.isEmpty()) {
      return builder().stringType().build();
    }
    ObjectTypeBuilder objectType = builder().objectType();
    attributes.forEach(attribute -> objectType.addField().key("@" + attribute.getLocalName()).value(builder().stringType().build()));
    children.forEach((name, elements) -> objectType.addField().key(name)
        .value(elements.size() > 1 ? builder().arrayType().of(typeOf(elements.get(0))).build() : typeOf(elements.get(0))));
    return objectType.build();
  }

  private static Optional<Element> find(Element element, QName name) {
    // The element itself is tested before its descendants, so an outer match hides any inner one.
    if (XmlMatcher.match(element, name).isPresent()) {
      return Optional.of(element);
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      Optional<Element> found = child instanceof Element ? find((Element) child, name) : Optional.empty();
      if (found.isPresent()) {
        return found;
      }
    }
    return Optional.empty();
  }

  private static BaseTypeBuilder builder() {
    return new BaseTypeBuilder(MetadataFormats.XML);
  }
}
