/*
 * Computes output types for a fixed set of core components: set-payload, set-variable,
 * remove-variable, the EE transform and MUnit's set-event. handle picks the branch by component
 * identifier and resolves expressions through an ExpressionsTypeResolver built on the caller's
 * bindings. It reports every result only through the callbacks it receives. Literal values fall
 * back to a given type or to the parameter model's declared type, and transform scripts may come
 * from class-path resources.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import static java.lang.String.format;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats.JAVA;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.EE_TRANSFORM_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.MUNIT_SET_EVENT_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.REMOVE_VARIABLE_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.SET_PAYLOAD_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.SET_VARIABLE_IDENTIFIER;
import static org.mule.runtime.api.util.IOUtils.toByteArray;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.mule.framework.internal.tooling.type.propagation.utils.ExpressionsTypeResolver;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.util.Reference;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;

/**
 * Handler responsible of specific typing for core components (i.e. transformers).
 */
public class CoreTransformersHandler {

  private static final String GENERAL_PARAMETER_GROUP_NAME = "General";
  private static final String MESSAGE_GROUP_NAME = "Message";
  private static final String SET_VARIABLES_GROUP_NAME = "Set Variables";
  private static final String SET_VARIABLE_OBJECT_GROUP_NAME = "SetVariable";
  /**
   * Fallback type for literal MUnit set-event values, built once with the JAVA metadata format.
   */
  private static final MetadataType STRING_TYPE = new BaseTypeBuilder(JAVA).stringType().build();

  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

  public CoreTransformersHandler(ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
  }

  /**
   * Generates new typing on basis of the provided core component
   *
   * @param componentAst        the component ast
   * @param bindings            context on which we may resolve expressions type
   * @param onPayloadTypeSet    consumer to set effective payload type
   * @param onAttributesTypeSet consumer to set effective attributes type
   * @param onVariableTypeSet   consumer to set effective variable type
   * @param onVariableRemoved   consumer to set performed variable removal
   * @param onSuccess           closure to execute on success
   * @param onFailure           closure to execute on failure
   */
  public void handle(ComponentAst componentAst, TypeBindings bindings,
                     Consumer<MetadataType> onPayloadTypeSet, Consumer<MetadataType> onAttributesTypeSet,
                     BiConsumer<String, MetadataType> onVariableTypeSet, Consumer<String> onVariableRemoved,
                     Runnable onSuccess, Consumer<MetadataFailure> onFailure) {
    ComponentIdentifier identifier = componentAst.getIdentifier();
    // A fresh resolver per call, bound to this component's bindings, so failure state is not
    // shared between components.
    ExpressionsTypeResolver expressionsOutputTypeResolver =
        new ExpressionsTypeResolver(expressionLanguageMetadataService, bindings);

    // Components matching none of these identifiers get no callback at all, neither success nor
    // failure.
    if (identifier.equals(SET_PAYLOAD_IDENTIFIER)) {
      // The payload type is passed on first and onSuccess runs after it; a literal value with no
      // fallback yields the value parameter's model type.
      getValueParameterPropagatedType(componentAst, GENERAL_PARAMETER_GROUP_NAME, expressionsOutputTypeResolver,
                                      empty(), onPayloadTypeSet.andThen(t -> onSuccess.run()), onFailure);
    } else if (identifier.equals(SET_VARIABLE_IDENTIFIER)) {
      // The variable name is read only after the type resolved; a missing variableName throws
      // IllegalArgumentException from this callback instead of reaching onFailure.
      getValueParameterPropagatedType(componentAst, GENERAL_PARAMETER_GROUP_NAME,
                                      expressionsOutputTypeResolver, empty(), type -> {
                                        String name = getVariableName(componentAst, GENERAL_PARAMETER_GROUP_NAME);
                                        onVariableTypeSet.accept(name, type);
                                        onSuccess.run();
                                      }, onFailure);
    } else if (identifier.equals(REMOVE_VARIABLE_IDENTIFIER)) {
      // Removal needs no type, so it succeeds unless variableName is missing.
      onVariableRemoved.accept(getVariableName(componentAst, GENERAL_PARAMETER_GROUP_NAME));
      onSuccess.run();
    } else if (identifier.equals(EE_TRANSFORM_IDENTIFIER)) {
      handleTransform(componentAst, expressionsOutputTypeResolver, onPayloadTypeSet, onAttributesTypeSet, onVariableTypeSet,
                      onSuccess, onFailure);
    } else if (identifier.equals(MUNIT_SET_EVENT_IDENTIFIER)) {
      handleMunitSetEvent(componentAst, expressionsOutputTypeResolver, onPayloadTypeSet, onAttributesTypeSet, onVariableTypeSet,
                          onSuccess, onFailure);
    }
  }

  /**
   * Types the payload, attributes and each variable of a transform from their scripts, skipping
   * parts that are not set.
   */
  private void handleTransform(ComponentAst component, ExpressionsTypeResolver expressionsTypeResolver,
                               Consumer<MetadataType> onPayload, Consumer<MetadataType> onAttributes,
                               BiConsumer<String, MetadataType> onVariable, Runnable onSuccess,
                               Consumer<MetadataFailure> onFailure) {
    // Records that a script resource was missing. Such failures are reported immediately, and the
    // flag then keeps onSuccess from running even if the resolver has no failure.
    Reference<Boolean> internalError = new Reference<>(false);
    Consumer<MetadataFailure> internalOnError = metadataFailure -> {
      onFailure.accept(metadataFailure);
      internalError.set(true);
    };

    this.<ComponentAst>getParameterValue(component, MESSAGE_GROUP_NAME, "setPayload")
        .flatMap(c -> getScript(c, "SetPayload", internalOnError))
        .map(expressionsTypeResolver::getOutputType)
        .ifPresent(onPayload);

    this.<ComponentAst>getParameterValue(component, MESSAGE_GROUP_NAME, "setAttributes")
        .flatMap(c -> getScript(c, "SetAttributes", internalOnError))
        .map(expressionsTypeResolver::getOutputType)
        .ifPresent(onAttributes);

    // A transform without a variables list counts as having none; a variable whose script cannot
    // be found is skipped while the others are still typed.
    this.<List<ComponentAst>>getParameterValue(component, SET_VARIABLES_GROUP_NAME, "variables").orElseGet(Collections::emptyList)
        .forEach(varAst -> getScript(varAst, SET_VARIABLE_OBJECT_GROUP_NAME, internalOnError)
            .ifPresent(expression -> {
              String name = getVariableName(varAst, SET_VARIABLE_OBJECT_GROUP_NAME);
              onVariable.accept(name, expressionsTypeResolver.getOutputType(expression));
            }));

    // Checked once after all parts, so a resolver failure in any part suppresses success for the
    // whole transform, reported in addition to any missing-resource failures already sent.
    Optional<MetadataFailure> failure = expressionsTypeResolver.getFailure();
    if (failure.isPresent()) {
      onFailure.accept(failure.get());
    } else if (!internalError.get()) {
      onSuccess.run();
    }
  }

  private void handleMunitSetEvent(ComponentAst component, ExpressionsTypeResolver expressionsTypeResolver,
                                   Consumer<MetadataType> onPayload, Consumer<MetadataType> onAttributes,
                                   BiConsumer<String, MetadataType> onVariable, Runnable onSuccess,
                                   Consumer<MetadataFailure> onFailure) {
    // Each part is a nested component held as the parameter's non-expression value; a null value
    // means the part is unset and skipped.
    ComponentAst payloadAst = (ComponentAst) component.getParameter(GENERAL_PARAMETER_GROUP_NAME, "payload").getValue().getRight();
    if (payloadAst != null) {
      getValueParameterPropagatedType(payloadAst, "Payload", expressionsTypeResolver, of(STRING_TYPE), onPayload, onFailure);
    }
    ComponentAst attributesAst =
        (ComponentAst) component.getParameter(GENERAL_PARAMETER_GROUP_NAME, "attributes").getValue().getRight();
    if (attributesAst != null) {
      getValueParameterPropagatedType(attributesAst, "EventAttributes", expressionsTypeResolver,
                                      of(STRING_TYPE), onAttributes, onFailure);
    }
    List<ComponentAst> variables =
        (List<ComponentAst>) component.getParameter(GENERAL_PARAMETER_GROUP_NAME, "variables").getValue().getRight();
    if (variables != null) {
      variables.forEach(var -> {
        // The key is read before typing so each resolved type is reported under its own variable's
        // key.
        String varName = var.getParameter("Variable", "key").<String>getValue().getRight();
        getValueParameterPropagatedType(var, "Variable", expressionsTypeResolver, of(STRING_TYPE),
                                        type -> onVariable.accept(varName, type), onFailure);
      });
    }

    // A resolver failure here replaces onSuccess with onFailure; the same failure may already have
    // reached onFailure from the per-part calls above.
    Optional<MetadataFailure> failure = expressionsTypeResolver.getFailure();
    if (failure.isPresent()) {
      onFailure.accept(failure.get());
    } else {
      onSuccess.run();
    }
  }

  /**
   * Resolves the type of the "value" parameter in the group. An expression (left value) goes
   * through the resolver. A literal uses the fallback when present, else the parameter model's
   * declared type. For example, a literal set-event payload yields STRING_TYPE, while a literal
   * set-payload value yields the model type. The callback is chosen by the resolver's failure
   * state, which also reflects earlier expressions resolved with the same resolver.
   */
  private void getValueParameterPropagatedType(ComponentAst componentAst, String paramGroup,
                                               ExpressionsTypeResolver expressionsTypeResolver,
                                               Optional<MetadataType> fallback,
                                               Consumer<MetadataType> onSuccess, Consumer<MetadataFailure> onFailure) {
    ComponentParameterAst parameterAst = componentAst.getParameter(paramGroup, "value");
    Either<String, String> valueParam = parameterAst.getValue();
    MetadataType type;
    if (valueParam.isLeft()) {
      type = expressionsTypeResolver.getOutputType(valueParam.getLeft());
    } else {
      type = fallback.orElse(parameterAst.getModel().getType());
    }

    Optional<MetadataFailure> failure = expressionsTypeResolver.getFailure();
    if (failure.isPresent()) {
      onFailure.accept(failure.get());
    } else {
      onSuccess.accept(type);
    }

  }

  /**
   * Prefers an inline script (the parameter's left value); only when that or the parameter itself
   * is absent does it fall back to a resource path in the same group.
   */
  private Optional<String> getScript(ComponentAst componentAst, String groupName, Consumer<MetadataFailure> onFailure) {
    Optional<String> result = ofNullable(componentAst.getParameter(groupName, "script"))
        .flatMap(param -> ofNullable(param.getValue().getLeft()));
    return result.isPresent() ? result : getResource(componentAst, groupName, onFailure);
  }

  /**
   * Reads the script from a class-path resource visible to this class's class loader. A missing
   * resource yields empty plus a failure on the resource parameter. A found one is read fully and
   * decoded with the platform's default charset.
   */
  private Optional<String> getResource(ComponentAst componentAst, String groupName, Consumer<MetadataFailure> onFailure) {
    return ofNullable(componentAst.getParameter(groupName, "resource"))
        .flatMap(param -> ofNullable(param.<String>getValue().getRight()))
        .filter(path -> {
          if (getClass().getClassLoader().getResource(path) == null) {
            onFailure.accept(MetadataFailure.Builder.newFailure()
                .withMessage("Resource not found at: " + path).onParameter("resource"));
            return false;
          }
          return true;
        })
        .map(path -> new String(toByteArray(getClass().getClassLoader().getResourceAsStream(path))));
  }

  /**
   * A missing variable name throws, with the component's identifier and location in the message.
   */
  private String getVariableName(ComponentAst componentAst, String groupName) {
    return this.<String>getParameterValue(componentAst, groupName, "variableName")
        .orElseThrow(() -> new IllegalArgumentException(format("Missing required parameter `variableName` on component `%s @ %s`",
                                                               componentAst.getIdentifier(), componentAst.getLocation())));
  }

  /**
   * Returns the parameter's non-expression value cast to the caller's type, or empty when the
   * parameter is absent or has no such value; the cast is unchecked, so a wrong type only fails
   * where the value is used.
   */
  private <T extends Object> Optional<T> getParameterValue(ComponentAst componentAst, String groupName, String parameterName) {
    return ofNullable(componentAst.getParameter(groupName, parameterName))
        .flatMap(param -> ofNullable(param.<T>getValue().getRight()));
  }
}
