package org.mule.framework.internal.tooling.type.catalog.util.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a DOM {@link Element} to find its children and attributes by name.
 */
public class XmlMatcher {

  private final Element element;

  private XmlMatcher(Element element) {
    Objects.requireNonNull(element, "element");
    this.element = element;
  }

  /**
   * @return a matcher of {@code element} if its namespace and local name are the ones of {@code name}
   */
  public static Optional<XmlMatcher> match(Element element, QName name) {
    return hasName(element, name) ? Optional.of(new XmlMatcher(element)) : Optional.empty();
  }

  /**
   * Resolves a {@code prefix:localName} text with the namespaces declared in scope of the given node.
   *
   * @return the resolved name, empty if the text has no prefix or the prefix is not declared
   */
  public static Optional<QName> resolveQName(Node node) {
    String text = node.getTextContent().trim();
    int separator = text.indexOf(':');
    if (separator <= 0) {
      return Optional.empty();
    }
    Node scope = node instanceof Attr ? ((Attr) node).getOwnerElement() : node;
    String prefix = text.substring(0, separator);
    return Optional.ofNullable(scope.lookupNamespaceURI(prefix))
        .map(namespace -> new QName(namespace, text.substring(separator + 1), prefix));
  }

  public Optional<XmlMatcher> match(QName name) {
    return children(child -> hasName(child, name)).stream().findFirst();
  }

  public List<XmlMatcher> matchMany(QName name) {
    return children(child -> hasName(child, name));
  }

  public List<XmlMatcher> matchAll() {
    return children(child -> true);
  }

  public Optional<String> matchAttribute(String name) {
    return matchAttributeNode(name).map(Attr::getValue);
  }

  public Optional<Attr> matchAttributeNode(String name) {
    return Optional.ofNullable(element.getAttributeNode(name));
  }

  /**
   * @throws IllegalArgumentException if the element has no attribute with that name
   */
  public String requireAttribute(String name) {
    return matchAttribute(name).orElseThrow(() -> new IllegalArgumentException(String
        .format("Missing attribute '%s' in element '%s'", name, element.getTagName())));
  }

  /**
   * @return the text content of the element, an empty string if it has none
   */
  public String value() {
    String content = element.getTextContent();
    return content == null ? "" : content.trim();
  }

  public Element element() {
    return element;
  }

  private List<XmlMatcher> children(Predicate<Element> filter) {
    List<XmlMatcher> children = new ArrayList<>();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && filter.test((Element) child)) {
        children.add(new XmlMatcher((Element) child));
      }
    }
    return children;
  }

  private static boolean hasName(Element element, QName name) {
    return name.getLocalPart().equals(element.getLocalName())
        && name.getNamespaceURI().equals(Objects.toString(element.getNamespaceURI(), ""));
  }
}
