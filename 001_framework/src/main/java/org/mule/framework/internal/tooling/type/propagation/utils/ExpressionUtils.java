/*
 * Static helpers for expression type resolution. One builds the TypeBindings an expression is
 * checked against, from the payload, attributes, variables and an optional error type. The other
 * builds a callback that collects error messages into a list the caller supplies.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MuleEventMetadataTypeBuilder;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class ExpressionUtils {

  private static final String CORRELATION_ID_IDENTIFIER = "correlationId";

  /**
   * Private constructor, since the class has only static members and is never instantiated.
   */
  private ExpressionUtils() {}

  public static TypeBindings getBindings(MetadataType payload, MetadataType attributes,
                                         Map<String, MetadataType> vars, Optional<MetadataType> error) {
    MuleEventMetadataTypeBuilder typeBuilder = new MuleEventMetadataTypeBuilder();

    vars.forEach(typeBuilder::addVariable);
    typeBuilder.message().payload(payload).attributes(attributes);
    error.ifPresent(typeBuilder::error);

    // correlationId is bound as a Java string type next to the event bindings, so expressions that
    // reference it resolve to a string.
    return TypeBindings.builder(typeBuilder.build())
        .addBinding(CORRELATION_ID_IDENTIFIER, new BaseTypeBuilder(MetadataFormat.JAVA).stringType().build())
        .build();
  }

  public static ExpressionLanguageMetadataService.MessageCallback createMessageCallback(List<String> errorsReference) {
    return new ExpressionLanguageMetadataService.MessageCallback() {

      @Override
      public void warning(String s, ExpressionLanguageMetadataService.MessageLocation messageLocation) {}

      @Override
      public void error(String s, ExpressionLanguageMetadataService.MessageLocation messageLocation) {
        // Appends to the caller's list, so messages build up in order across every resolution that
        // uses this callback.
        errorsReference.add(s);
      }
    };
  }

}
