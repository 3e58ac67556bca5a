/*
 * Reads a processor-declaration element in the types namespace into a TypeOverrideDeclaration
 * describing the event before and after a message processor. The input-event and output-event
 * sections are handled the same way: variables under each become named variable types, and payload
 * and attributes under its message element become payload and attributes types. Each is fed to the
 * input-side or output-side builder method. Type expressions resolve against the context's catalog
 * through the inherited resolveType, so 'Object[]' yields an array of the resolved Object type.
 * Any other element yields an empty result, and an unresolvable expression propagates as a
 * RuntimeException.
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
 * Loads a message processor type declaration from XML.
 */
public class MessageProcessorTypeOverrideDeclarationXmlLoader extends AbstractTypeOverrideDeclarationXmlLoader {

  private static final String NS_TYPES = "http://www.mulesoft.org/schema/mule/types";

  private static final QName ELEM_MP_DECLARATION = new QName(NS_TYPES, "processor-declaration");
  private static final QName ELEM_INPUT_EVENT = new QName(NS_TYPES, "input-event");
  private static final QName ELEM_OUTPUT_EVENT = new QName(NS_TYPES, "output-event");
  private static final QName ELEM_MESSAGE = new QName(NS_TYPES, "message");
  private static final QName ELEM_VARIABLES = new QName(NS_TYPES, "variables");
  private static final QName ELEM_VARIABLE = new QName(NS_TYPES, "variable");
  private static final QName ELEM_PAYLOAD = new QName(NS_TYPES, "payload");
  private static final QName ELEM_ATTRIBUTES = new QName(NS_TYPES, "attributes");

  private static final String ATTR_TYPE = "type";

  @Override
  public Optional<TypeOverrideDeclaration> load(Element element, TypeOverrideDeclarationLoaderContext context) {
    // Each event section is optional and independent. For example, a declaration with only
    // output-event builds a declaration with no input types set.
    return XmlMatcher.match(element, ELEM_MP_DECLARATION)
        .map(processorDeclaration -> {
          TypeOverrideDeclarationBuilder declarationBuilder = TypeOverrideDeclaration.builder();

          // Within an event, variables are registered before payload and attributes. Each goes
          // through its own input-side builder method, so input and output values never share a
          // setter.
          processorDeclaration.match(ELEM_INPUT_EVENT).ifPresent(inputEvent -> {
            foreachVariableType(inputEvent, context.getTypesCatalog(), declarationBuilder::withInputVariableType);
            loadPayloadType(inputEvent, context.getTypesCatalog())
                .ifPresent(declarationBuilder::withInputPayloadType);
            loadAttributesType(inputEvent, context.getTypesCatalog())
                .ifPresent(declarationBuilder::withInputAttributesType);
          });

          processorDeclaration.match(ELEM_OUTPUT_EVENT).ifPresent(outputEvent -> {
            foreachVariableType(outputEvent, context.getTypesCatalog(), declarationBuilder::withOutputVariableType);
            loadPayloadType(outputEvent, context.getTypesCatalog())
                .ifPresent(declarationBuilder::withOutputPayloadType);
            loadAttributesType(outputEvent, context.getTypesCatalog())
                .ifPresent(declarationBuilder::withOutputAttributesType);
          });

          return declarationBuilder.build();
        });
  }

  private Optional<MetadataType> loadPayloadType(XmlMatcher eventMatcher, TypesCatalog typesCatalog) {
    return loadFromMessage(eventMatcher, typesCatalog, ELEM_PAYLOAD);
  }

  private Optional<MetadataType> loadAttributesType(XmlMatcher eventMatcher, TypesCatalog typesCatalog) {
    return loadFromMessage(eventMatcher, typesCatalog, ELEM_ATTRIBUTES);
  }

  /**
   * Payload and attributes sit one level deeper than in operation declarations, under
   * event/message/child. A missing message or child yields empty, leaving that builder entry
   * unset.
   */
  private Optional<MetadataType> loadFromMessage(XmlMatcher eventMatcher, TypesCatalog typesCatalog, QName elementQName) {
    return eventMatcher.match(ELEM_MESSAGE)
        .flatMap(messageMatcher -> messageMatcher.match(elementQName))
        .flatMap(elementMatcher -> {
          String typeExpression = elementMatcher.requireAttribute(ATTR_TYPE);
          try {
            // A type that cannot be resolved is rethrown unchecked from the flatMap lambda, which
            // fails the whole load instead of dropping the entry.
            return Optional.ofNullable(resolveType(typeExpression, typesCatalog));
          } catch (TypeResolverException e) {
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * Walks the variables/variable children, reading their name and type attributes, and calls back
   * once per element in document order.
   */
  private void foreachVariableType(XmlMatcher eventMatcher, TypesCatalog typesCatalog, BiConsumer<String, MetadataType> callback) {
    iterateDictionaryOfTypes(eventMatcher, ELEM_VARIABLES, ELEM_VARIABLE, typesCatalog, callback);
  }
}
