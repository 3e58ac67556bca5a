package org.mule.framework.internal.tooling.type.override.declarations.loader.xml;

import java.util.Optional;

import org.mule.framework.internal.tooling.type.override.declarations.loader.TypeOverrideDeclarationLoaderContext;
import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;
import org.w3c.dom.Element;

/**
 * Represents the implementation behaviour of loading a specific type of type override declaration from xml.
 */
public interface TypeOverrideDeclarationXmlLoader {

  /**
   * Loads the Xml if it is of the correct type.
   *
   * @param element the xml to use as input.
   * @param context the loader context to use.
   * @return the loaded declaration, or empty if the element is not of the expected type.
   */
  Optional<TypeOverrideDeclaration> load(Element element, TypeOverrideDeclarationLoaderContext context);
}
