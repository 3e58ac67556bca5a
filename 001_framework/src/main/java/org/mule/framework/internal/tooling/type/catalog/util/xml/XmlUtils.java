package org.mule.framework.internal.tooling.type.catalog.util.xml;

import static javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Utility methods to read XML documents.
 */
public final class XmlUtils {

  private XmlUtils() {}

  /**
   * Parses the given source with a namespace aware parser that does not resolve external entities.
   *
   * @param inputSource the XML document
   * @return the root element of the document
   * @throws Exception if the document can't be read or parsed
   */
  public static Element parseRootElement(InputSource inputSource) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness lets matching compare namespace URIs and makes getLocalName return the
    // local name instead of null.
    factory.setNamespaceAware(true);
    factory.setFeature(FEATURE_SECURE_PROCESSING, true);
    // Any document that has a DOCTYPE is rejected outright, which also keeps entity declarations
    // out. The factory must support this feature, or setFeature throws.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setExpandEntityReferences(false);
    DocumentBuilder documentBuilder = factory.newDocumentBuilder();
    return documentBuilder.parse(inputSource).getDocumentElement();
  }
}
