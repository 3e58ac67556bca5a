package org.mule.framework.internal.tooling.type.propagation.cfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.framework.internal.tooling.type.propagation.utils.ExpressionUtils;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.metadata.java.api.handler.DefaultTypeHandlerManagerFactory;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.metadata.message.api.MessageMetadataTypeBuilder;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

/**
 * Tracks types in the scope of {@code <error-handling>} constructs to correctly type-check them.
 */
public class ErrorHandlingTracker {

    private static final MetadataType ANY_TYPE = new BaseTypeBuilder(MetadataFormat.JAVA).anyType().build();
    private static final MetadataType ERROR_TYPE = new JavaTypeLoader(ErrorHandlingTracker.class.getClassLoader(),
                                                                      new DefaultTypeHandlerManagerFactory()).load(org.mule.runtime.api.message.Error.class);
    private static final MessageMetadataType DEFAULT_INPUT_MESSAGE =
            MessageMetadataType.builder().payload(ANY_TYPE).attributes(ANY_TYPE).build();
    private static final Map<String, MetadataType> DEFAULT_INPUT_VARS = Collections.emptyMap();

    private final Map<ComponentLocation, ErrorHandlerInput> errorHandlerInputs = new HashMap<>();
    private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

    private Optional<MetadataType> errorType = Optional.empty();

    public ErrorHandlingTracker(ExpressionLanguageMetadataService expressionLanguageMetadataService) {
        this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    }

    /**
     * Register a possible call to the error-handler with location {@code errorHandlerLocation} with input that has message type
     * {@code currentMessageType} and context (variables) {@code currentVariableTypes}.
     * <p>
     * The input type of the error-handler will be recalculated with the types of known input as well as the new one.
     *
     * @param errorHandlerLocation the location of the error-handler component.
     * @param currentMessageType   the Message type that can be passed to the error handler.
     * @param currentVariableTypes the variable types (context) that can be passed to the error handler.
     */
    public void errorHandlerMayBeInvokedWith(ComponentLocation errorHandlerLocation,
                                             MessageMetadataType currentMessageType,
                                             Map<String, MetadataType> currentVariableTypes) {
        ErrorHandlerInput currentInput = new ErrorHandlerInput(currentMessageType,
                                                               currentVariableTypes,
                                                               expressionLanguageMetadataService);
        errorHandlerInputs.merge(errorHandlerLocation, currentInput, ErrorHandlerInput::merge);
    }

    /**
     * Gets the input message type of the {@code errorHandlerLocation} given the currently known calls.
     *
     * @param errorHandlerLocation the location of the error-handler component.
     * @return the type of the input message. If not known for this component, the any type will be returned.
     */
    public MessageMetadataType getInputMessageTypeForErrorHandler(ComponentLocation errorHandlerLocation) {
        return Optional.ofNullable(errorHandlerInputs.get(errorHandlerLocation))
                .map(ErrorHandlerInput::getMessageType)
                .orElse(DEFAULT_INPUT_MESSAGE);
    }

    /**
     * Gets the input context (variables) of the {@code errorHandlerLocation} given the currently known calls.
     *
     * @param errorHandlerLocation the location of the error-handler component.
     * @return the context types of the call. If not known for this component, an empty map will be returned.
     */
    public Map<String, MetadataType> getVariableTypesForErrorHandler(ComponentLocation errorHandlerLocation) {
        return Optional.ofNullable(errorHandlerInputs.get(errorHandlerLocation))
                .map(ErrorHandlerInput::getVariableTypes)
                .orElse(DEFAULT_INPUT_VARS);
    }

    /**
     * Indicates that a {@code <error-handling>} construct has been entered and the Error (variable) type can be used until
     * we exit the component.
     */
    public void enableErrorBinding() {
        this.errorType = Optional.of(ERROR_TYPE);
    }

    /**
     * Indicates that a {@code <error-handling>} construct has been exited and the Error (variable) type can no longer be
     * used.
     */
    public void removeErrorBinding() {
        this.errorType = Optional.empty();
    }

    /**
     * The type associated to the {@code error} variable when in scope (between {@link #enableErrorBinding()} and
     * {@link #removeErrorBinding()}.
     *
     * @return the metadata type representing the Error object.
     * @see org.mule.runtime.api.message.Error
     */
    public Optional<MetadataType> getErrorBindingType() {
        return errorType;
    }

    private static class ErrorHandlerInput {

        private final MessageMetadataType messageType;
        private final Map<String, MetadataType> variableTypes;
        private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

        private ErrorHandlerInput(MessageMetadataType messageType,
                                  Map<String, MetadataType> variableTypes,
                                  ExpressionLanguageMetadataService expressionLanguageMetadataService) {
            this.messageType = messageType;
            this.variableTypes = variableTypes;
            this.expressionLanguageMetadataService = expressionLanguageMetadataService;
        }

        public MessageMetadataType getMessageType() {
            return messageType;
        }

        public Map<String, MetadataType> getVariableTypes() {
            return variableTypes;
        }

        public ErrorHandlerInput merge(ErrorHandlerInput other) {
            return new ErrorHandlerInput(mergeMessageTypes(messageType, other.messageType),
                                         mergeVariables(variableTypes, other.variableTypes),
                                         expressionLanguageMetadataService);
        }

        private MessageMetadataType mergeMessageTypes(MessageMetadataType type1, MessageMetadataType type2) {
            MessageMetadataTypeBuilder builder = MessageMetadataType.builder();
            mergeTypes(type1.getPayloadType(), type2.getPayloadType()).ifPresent(builder::payload);
            mergeTypes(type1.getAttributesType(), type2.getAttributesType()).ifPresent(builder::attributes);

            return builder.build();
        }

        private Map<String, MetadataType> mergeVariables(Map<String, MetadataType> type1, Map<String, MetadataType> type2) {
            Set<String> varsNamesUnion = new HashSet<>(type1.keySet());
            varsNamesUnion.addAll(type2.keySet());

            return varsNamesUnion.stream()
                    .collect(Collectors.toMap(Function.identity(),
                                              varName -> mergeTypes(type1.get(varName), type2.get(varName))));
        }

        private Optional<MetadataType> mergeTypes(Optional<MetadataType> type1, Optional<MetadataType> type2) {
            if (type1.isPresent() && type2.isPresent()) {
                return Optional.of(mergeTypes(type1.get(), type2.get()));
            } else if (!type1.isPresent() && !type2.isPresent()) {
                return Optional.empty();
            } else {
                return Optional.of(ANY_TYPE);
            }
        }

        private MetadataType mergeTypes(MetadataType type1, MetadataType type2) {
            if (type1 == null || type2 == null || type1.equals(ANY_TYPE) || type2.equals(ANY_TYPE)) {
                return ANY_TYPE;
            }

            if (type1.equals(type2)) {
                return type1;
            }

            List<String> errors = new ArrayList<>();
            ExpressionLanguageMetadataService.MessageCallback messageCallback = ExpressionUtils.createMessageCallback(errors);

            if (expressionLanguageMetadataService.isAssignable(type1, type2, messageCallback) && errors.isEmpty()) {
                return type2;
            }

            errors.clear();
            if (expressionLanguageMetadataService.isAssignable(type2, type1, messageCallback) && errors.isEmpty()) {
                return type1;
            }

            return ANY_TYPE;
        }

    }

}
