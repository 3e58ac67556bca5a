/*
 * Reads an operation-declaration element in the types namespace into a TypeOverrideDeclaration.
 * Each parameter under inputs becomes a named parameter type, and the payload and attributes under
 * outputs become the return types. Type expressions are resolved against the context's catalog
 * through the inherited resolveType, so a trailing '[]' yields an array of the resolved type. Any
 * other element gives an empty result, and an unresolvable type expression surfaces as a
 * RuntimeException wrapping the TypeResolverException.
 */
package org.mule.framework.internal.tooling.type.override.declarations.loader.xml;

import java.util.Optional;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;

import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolverException;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlMatcher;
import org.mule.framework.internal.tooling.type.override.declarations.loader.TypeOverrideDeclarationLoaderContext;
import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;
import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclarationBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.w3c.dom.Element;

/**
 * Loads an extension operation type override declaration from XML.
 */
public class ExtensionOperationTypeOverrideDeclarationXmlLoader extends AbstractTypeOverrideDeclarationXmlLoader {

  private static final String NS_TYPES = "http://www.mulesoft.org/schema/mule/types";

  private static final QName ELEM_OP_DECLARATION = new QName(NS_TYPES, "operation-declaration");
  private static final QName ELEM_INPUTS = new QName(NS_TYPES, "inputs");
  private static final QName ELEM_OUTPUTS = new QName(NS_TYPES, "outputs");
  private static final QName ELEM_PAYLOAD = new QName(NS_TYPES, "payload");
  private static final QName ELEM_ATTRIBUTES = new QName(NS_TYPES, "attributes");
  private static final QName ELEM_PARAMETER = new QName(NS_TYPES, "parameter");

  private static final String ATTR_TYPE = "type";

  @Override
  public Optional<TypeOverrideDeclaration> load(Element element, TypeOverrideDeclarationLoaderContext context) {
    // The result is empty when the element is not an operation-declaration. Otherwise the builder
    // is filled with parameters, then payload, then attributes, and is built once. A missing
    // inputs or outputs section leaves the matching builder entries unset.
    return XmlMatcher.match(element, ELEM_OP_DECLARATION)
        .map(opDeclaration -> {
          TypeOverrideDeclarationBuilder declarationBuilder = TypeOverrideDeclaration.builder();
          foreachParameterType(opDeclaration, context.getTypesCatalog(), declarationBuilder::withParameterType);

          loadPayloadType(opDeclaration, context.getTypesCatalog())
              .ifPresent(declarationBuilder::withReturnPayloadType);
          loadAttributesType(opDeclaration, context.getTypesCatalog())
              .ifPresent(declarationBuilder::withReturnAttributesType);

          return declarationBuilder.build();
        });
  }

  private Optional<MetadataType> loadPayloadType(XmlMatcher opDeclaration, TypesCatalog typesCatalog) {
    return loadOutputElementType(opDeclaration, typesCatalog, ELEM_PAYLOAD);
  }

  private Optional<MetadataType> loadAttributesType(XmlMatcher opDeclaration, TypesCatalog typesCatalog) {
    return loadOutputElementType(opDeclaration, typesCatalog, ELEM_ATTRIBUTES);
  }

  /**
   * Chains outputs and then the given child, so if either is absent the result is empty. For
   * example, an outputs element holding only payload gives empty for attributes.
   */
  private Optional<MetadataType> loadOutputElementType(XmlMatcher opDeclaration, TypesCatalog typesCatalog, QName elementQName) {
    return opDeclaration.match(ELEM_OUTPUTS)
        .flatMap(outputsMatcher -> outputsMatcher.match(elementQName))
        .flatMap(elementMatcher -> {
          String typeExpression = elementMatcher.requireAttribute(ATTR_TYPE);
          try {
            // The checked resolver failure is rethrown unchecked because the lambda passed to
            // flatMap cannot throw checked exceptions. This aborts the whole load rather than
            // skipping the entry.
            return Optional.ofNullable(resolveType(typeExpression, typesCatalog));
          } catch (TypeResolverException e) {
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * Reads the name and type attributes of each inputs/parameter element and invokes the callback
   * once per element in document order, so a repeated name reaches the builder twice.
   */
  private void foreachParameterType(XmlMatcher opDeclaration, TypesCatalog typesCatalog, BiConsumer<String, MetadataType> callback) {
    iterateDictionaryOfTypes(opDeclaration, ELEM_INPUTS, ELEM_PARAMETER, typesCatalog, callback);
  }

}
