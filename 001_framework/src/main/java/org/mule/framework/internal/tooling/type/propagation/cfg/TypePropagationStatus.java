/*
 * Records the types seen while type propagation walks components, keyed by each component's
 * location, so later steps can look them up. It keeps live trackers for the current message type,
 * the variable types and error handling. Each save method first applies any type override declared
 * for the component to the trackers, then stores what the trackers hold at that moment. The caller
 * therefore has to move the trackers to the right point (before or after a component's effect)
 * before calling a save method. Failures, interrupted chains, rebuilt models, modified bindings
 * and an overall success flag are kept next to these records.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;
import org.mule.framework.internal.tooling.type.override.enrichment.model.DefaultTypeOverrideKey;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.mule.framework.internal.tooling.type.propagation.utils.ModelsUtils;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.metadata.message.api.MessageMetadataTypeBuilder;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ComponentAst;

public class TypePropagationStatus {

  /**
   * Shared JAVA-format any and void types handed to the message tracker when it is built; both are
   * immutable, so one instance serves every status object.
   */
  private static final MetadataType ANY_TYPE = new BaseTypeBuilder(MetadataFormat.JAVA).anyType().build();
  private static final MetadataType VOID_TYPE = new BaseTypeBuilder(MetadataFormat.JAVA).voidType().build();

  private final MessageTracker messageTracker;
  private final VariablesTracker variablesTracker;
  private final ErrorHandlingTracker errorHandlingTracker;

  /**
   * Full message type (payload and attributes) at each component's entry, filled by
   * saveInputsMetadata.
   */
  private final Map<ComponentLocation, MessageMetadataType> inputs;
  private final Map<ComponentLocation, List<MetadataFailure>> inputFailures;
  private final Map<ComponentLocation, Map<String, MetadataType>> inputVariables;
  /**
   * Output per component as a success or failure result; clearOutputsFor can store null here, so a
   * present key does not guarantee a value.
   */
  private final Map<ComponentLocation, MetadataResult<HasOutputModel>> outputs;
  private final Map<ComponentLocation, Map<String, MetadataType>> outputVariables;

  private final Map<ComponentLocation, MessageMetadataType> chainInputs;
  /**
   * Payload type first, attributes type second, as stored by saveChainOutputsMetadata.
   */
  private final Map<ComponentLocation, Pair<MetadataType, MetadataType>> chainOutputs;
  private final Map<ComponentLocation, Map<String, MetadataType>> chainInputVariables;
  private final Map<ComponentLocation, Map<String, MetadataType>> chainOutputVariables;
  /**
   * Locations registered through addInterruptedChain; only membership is tracked.
   */
  private final Set<ComponentLocation> interruptedChains;

  private final Map<ComponentLocation, MetadataType> errorTypes;

  private final Map<ComponentLocation, ConnectableComponentModel> updatedModels = new HashMap<>();

  private final Map<ComponentLocation, Set<String>> modifiedBindings = new HashMap<>();

  private final TypeOverridesRepository typeOverridesRepository;

  private final Set<ComponentLocation> manuallyTraversed = new HashSet<>();

  /**
   * Starts true and is set to false by either saveOutputsFailure overload; input failures never
   * change it.
   */
  private boolean success;

  public TypePropagationStatus(TypeOverridesRepository typeOverridesRepository,
                               ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    messageTracker = new MessageTracker(ANY_TYPE, VOID_TYPE);
    variablesTracker = new VariablesTracker();
    inputs = new HashMap<>();
    outputs = new HashMap<>();
    inputVariables = new HashMap<>();
    outputVariables = new HashMap<>();
    inputFailures = new HashMap<>();

    chainInputs = new HashMap<>();
    chainOutputs = new HashMap<>();
    chainInputVariables = new HashMap<>();
    chainOutputVariables = new HashMap<>();
    interruptedChains = new HashSet<>();

    errorTypes = new HashMap<>();
    this.typeOverridesRepository = typeOverridesRepository;

    success = true;
    errorHandlingTracker = new ErrorHandlingTracker(expressionLanguageMetadataService);
  }

  /**
   * Unlike saveInputsMetadata, this leaves the message tracker untouched and builds a separate
   * message type from the given one. Override parts are added to the builder after the given
   * parts, so they win: given payload String and attributes A, an override with only an input
   * payload of Number stores payload Number with attributes A. With no override, or one that sets
   * neither input type, the given metadataType is stored as is.
   */
  public void saveChainInputsMetadata(ComponentAst component, MessageMetadataType metadataType) {
    MessageMetadataType inputMetadataToSave = metadataType;
    Optional<TypeOverrideDeclaration> optionalOverride =
        typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component));
    if (optionalOverride.isPresent()) {
      TypeOverrideDeclaration typeOverride = optionalOverride.get();
      if (typeOverride.getInputAttributesType().isPresent() || typeOverride.getInputPayloadType().isPresent()) {
        MessageMetadataTypeBuilder builder = MessageMetadataType.builder();
        metadataType.getAttributesType().ifPresent(builder::attributes);
        metadataType.getPayloadType().ifPresent(builder::payload);
        typeOverride.getInputAttributesType().ifPresent(builder::attributes);
        typeOverride.getInputPayloadType().ifPresent(builder::payload);
        inputMetadataToSave = builder.build();
      }
    }
    chainInputs.put(component.getLocation(), inputMetadataToSave);
  }

  /**
   * Input overrides are written into the message tracker itself, not only into the stored
   * snapshot, so they stay in effect for the components processed after this one.
   */
  public void saveInputsMetadata(ComponentAst component) {
    typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component))
        .ifPresent((typeOverride) -> {
          typeOverride.getInputAttributesType().ifPresent(messageTracker::setAttributes);
          typeOverride.getInputPayloadType().ifPresent(messageTracker::setPayload);
        });
    inputs.put(component.getLocation(), messageTracker.getFullMessageType());
  }

  /**
   * Output overrides change the tracker first, so the stored pair and any later component see the
   * overridden payload and attributes.
   */
  public void saveChainOutputsMetadata(ComponentAst component) {
    typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component)).ifPresent((typeOverride) -> {
      typeOverride.getOutputAttributesType().ifPresent(messageTracker::setAttributes);
      typeOverride.getOutputPayloadType().ifPresent(messageTracker::setPayload);
    });
    chainOutputs.put(component.getLocation(), new Pair<>(messageTracker.getCurrentPayload(), messageTracker.getCurrentAttributes()));
  }

  /**
   * With no override, or an override without output types, the passed model is stored unchanged.
   * Otherwise the override types are put into the tracker and the model is rebuilt from the
   * tracker's current payload and attributes, which are wrapped with ofNullable because either may
   * be null. The entry is always stored as a success result.
   */
  public void saveOutputsMetadata(ComponentAst component, HasOutputModel overrideOutput) {
    HasOutputModel actualOutputModel = overrideOutput;

    Optional<TypeOverrideDeclaration> optionalOverride =
        typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component));
    if (optionalOverride.isPresent()) {
      TypeOverrideDeclaration overrideDeclaration = optionalOverride.get();

      Optional<MetadataType> attrsOptional = overrideDeclaration.getOutputAttributesType();
      Optional<MetadataType> payloadOptional = overrideDeclaration.getOutputPayloadType();

      if (attrsOptional.isPresent() || payloadOptional.isPresent()) {
        attrsOptional.ifPresent(messageTracker::setAttributes);
        payloadOptional.ifPresent(messageTracker::setPayload);

        actualOutputModel = ModelsUtils.getOverriddenHasOutputModel(overrideOutput,
                                                                    Optional.ofNullable(messageTracker
                                                                        .getCurrentPayload()),
                                                                    Optional.ofNullable(messageTracker
                                                                        .getCurrentAttributes()));
      }
    }
    outputs.put(component.getLocation(), MetadataResult.success(actualOutputModel));
  }

  /**
   * Override variables are added to the live variables tracker one entry at a time before the
   * snapshot is taken, so they remain visible to later components. The snapshot is wrapped
   * read-only so readers of this map cannot change it.
   */
  public void saveChainInputVariables(ComponentAst component) {
    typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component))
        .map(TypeOverrideDeclaration::getInputVariables)
        .ifPresent((overriddenVariables) -> overriddenVariables
            .forEach(this.variablesTracker::addVariable));
    chainInputVariables.put(component.getLocation(), Collections.unmodifiableMap(variablesTracker.getCurrentVariables()));
  }

  /**
   * Same steps as saveChainInputVariables, but uses the override's output variables and stores
   * into the chain output map.
   */
  public void saveChainOutputVariables(ComponentAst component) {
    typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component))
        .map(TypeOverrideDeclaration::getOutputVariables)
        .ifPresent((overriddenVariables) -> overriddenVariables
            .forEach(this.variablesTracker::addVariable));
    chainOutputVariables.put(component.getLocation(), Collections.unmodifiableMap(variablesTracker.getCurrentVariables()));
  }

  /**
   * Override input variables are added to the tracker before the read-only snapshot is stored for
   * this component.
   */
  public void saveInputVariables(ComponentAst component) {
    typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component))
        .map(TypeOverrideDeclaration::getInputVariables)
        .ifPresent((overriddenVariables) -> overriddenVariables
            .forEach(this.variablesTracker::addVariable));
    inputVariables.put(component.getLocation(), Collections.unmodifiableMap(variablesTracker.getCurrentVariables()));
  }

  /**
   * Override output variables are added to the tracker before the snapshot, so they are part of
   * what the next component starts with.
   */
  public void saveOutputVariables(ComponentAst component) {
    typeOverridesRepository.getTypeOverride(new DefaultTypeOverrideKey(component))
        .map(TypeOverrideDeclaration::getOutputVariables)
        .ifPresent((overriddenVariables) -> overriddenVariables
            .forEach(this.variablesTracker::addVariable));
    outputVariables.put(component.getLocation(), Collections.unmodifiableMap(variablesTracker.getCurrentVariables()));
  }

  /**
   * Replaces any success entry already stored for this location and marks the whole propagation as
   * failed.
   */
  public void saveOutputsFailure(ComponentAst component, MetadataFailure metadataFailure) {
    outputs.put(component.getLocation(), MetadataResult.failure(metadataFailure));
    success = false;
  }

  public void saveOutputsFailure(ComponentAst component, List<MetadataFailure> metadataFailures) {
    outputs.put(component.getLocation(), MetadataResult.failure(metadataFailures));
    success = false;
  }

  /**
   * Failures build up per location in a list created on first use; duplicates are kept.
   */
  public void saveInputFailure(ComponentAst component, MetadataFailure metadataFailure) {
    inputFailures.computeIfAbsent(component.getLocation(), k -> new ArrayList<>()).add(metadataFailure);
  }

  public void saveInputFailure(ComponentAst component, List<MetadataFailure> metadataFailures) {
    // Adds each failure in order; an empty list leaves the map unchanged and creates no entry for
    // the location.
    metadataFailures.forEach(metadataFailure -> saveInputFailure(component, metadataFailure));
  }

  /**
   * Returns the internal map, so callers see later additions and any changes they make affect this
   * status.
   */
  public Map<ComponentLocation, List<MetadataFailure>> getInputFailures() {
    return inputFailures;
  }

  /**
   * Stores null instead of removing the key, so containsOutputMetadata still returns true for this
   * location while getOutputMetadata returns null.
   */
  public void clearOutputsFor(ComponentAst component) {
    outputs.put(component.getLocation(), null);
  }

  public boolean containsOutputMetadata(final ComponentLocation componentLocation) {
    return outputs.containsKey(componentLocation);
  }

  /**
   * Returns null both for a location never saved and for one cleared by clearOutputsFor.
   */
  public MetadataResult<HasOutputModel> getOutputMetadata(final ComponentLocation componentLocation) {
    return outputs.get(componentLocation);
  }

  public MessageMetadataType getInputMetadata(final ComponentLocation componentLocation) {
    return inputs.get(componentLocation);
  }

  public MessageMetadataType getChainInputs(final ComponentLocation componentLocation) {
    return chainInputs.get(componentLocation);
  }

  /**
   * Null when no chain output was saved for the location; otherwise the left value is the payload
   * and the right value is the attributes.
   */
  public Pair<MetadataType, MetadataType> getChainOutputs(final ComponentLocation componentLocation) {
    return chainOutputs.get(componentLocation);
  }

  public void addInterruptedChain(final ComponentAst component) {
    this.interruptedChains.add(component.getLocation());
  }

  public boolean isInterruptedChain(final ComponentLocation componentLocation) {
    return interruptedChains.contains(componentLocation);
  }

  /**
   * Returns the live internal set, not a copy.
   */
  public Set<ComponentLocation> getInterruptedChains() {
    return interruptedChains;
  }

  public Map<String, MetadataType> getChainInputVariables(final ComponentLocation componentLocation) {
    return chainInputVariables.get(componentLocation);
  }

  public Map<String, MetadataType> getChainOutputVariables(final ComponentLocation componentLocation) {
    return chainOutputVariables.get(componentLocation);
  }

  /**
   * Gives an empty map when nothing was saved for the location; use getInputVariablesNoDefault to
   * tell that case apart, since it returns null there.
   */
  public Map<String, MetadataType> getInputVariables(final ComponentLocation componentLocation) {
    return inputVariables.getOrDefault(componentLocation, Collections.emptyMap());
  }

  public Map<String, MetadataType> getInputVariablesNoDefault(final ComponentLocation componentLocation) {
    return inputVariables.get(componentLocation);
  }

  public void saveErrorType(ComponentAst component, MetadataType metadataType) {
    errorTypes.put(component.getLocation(), metadataType);
  }

  /**
   * Empty when no error type was saved for the location or when null was saved for it.
   */
  public Optional<MetadataType> getErrorType(final ComponentLocation componentLocation) {
    return Optional.ofNullable(errorTypes.get(componentLocation));
  }

  /**
   * Unlike getInputVariables, this has no default and returns null for an unsaved location.
   */
  public Map<String, MetadataType> getOutputVariables(final ComponentLocation location) {
    return outputVariables.get(location);
  }

  public Optional<MetadataType> getErrorBindingType() {
    return errorHandlingTracker.getErrorBindingType();
  }

  /**
   * Forwarded to the error handling tracker along with the message and variable types that reach
   * the handler at onErrorLocation.
   */
  public void errorHandlerMayBeInvokedWith(ComponentLocation onErrorLocation,
                                           MessageMetadataType inputToErrorHandler,
                                           Map<String, MetadataType> variableTypesForErrorHandler) {
    errorHandlingTracker.errorHandlerMayBeInvokedWith(onErrorLocation, inputToErrorHandler, variableTypesForErrorHandler);
  }

  public MessageMetadataType getInputMessageTypeForErrorHandler(ComponentLocation location) {
    return errorHandlingTracker.getInputMessageTypeForErrorHandler(location);
  }

  public Map<String, MetadataType> getVariableTypesForErrorHandler(ComponentLocation location) {
    return errorHandlingTracker.getVariableTypesForErrorHandler(location);
  }

  public void enableErrorBinding() {
    errorHandlingTracker.enableErrorBinding();
  }

  public void removeErrorBinding() {
    errorHandlingTracker.removeErrorBinding();
  }

  /**
   * A later call for the same location replaces the earlier model.
   */
  public void saveUpdatedModel(final ComponentLocation componentLocation, final ConnectableComponentModel operationModel) {
    updatedModels.put(componentLocation, operationModel);
  }

  /**
   * Returns the internal map; entries put into it by callers become part of this status.
   */
  public Map<ComponentLocation, ConnectableComponentModel> getUpdatedModels() {
    return updatedModels;
  }

  /**
   * The setInitial methods and the message and variable methods below pass straight to the message
   * tracker or the variables tracker; this class adds nothing to them.
   */
  public void setInitialMessage(MessageMetadataType metadataType) {
    messageTracker.setInitialMessage(metadataType);
  }

  public void setInitialPayload(MetadataType payloadType) {
    messageTracker.setInitialPayload(payloadType);
  }

  public void setInitialAttributes(MetadataType attributesType) {
    messageTracker.setInitialAttributes(attributesType);
  }

  public void setInitialMessage(MetadataType payloadType, MetadataType attributesType) {
    messageTracker.setInitialMessage(payloadType, attributesType);
  }

  public MessageMetadataType getFullMessageType() {
    return messageTracker.getFullMessageType();
  }

  public MetadataType getCurrentPayload() {
    return messageTracker.getCurrentPayload();
  }

  public MetadataType getCurrentAttributes() {
    return messageTracker.getCurrentAttributes();
  }

  public void setMessageTypes(MessageMetadataType messageTypes) {
    messageTracker.setMessageTypes(messageTypes);
  }

  /**
   * Paired with saveCurrentState, so the message tracker can restore the state it saved.
   */
  public void revertCurrentState() {
    messageTracker.revertCurrentState();
  }

  public void saveCurrentState() {
    messageTracker.saveCurrentState();
  }

  public void setPayload(MetadataType payloadType) {
    messageTracker.setPayload(payloadType);
  }

  public void setAttributes(MetadataType attributesType) {
    messageTracker.setAttributes(attributesType);
  }

  public Map<String, MetadataType> getCurrentVariables() {
    return variablesTracker.getCurrentVariables();
  }

  public void setCurrentVariables(Map<String, MetadataType> vars) {
    variablesTracker.setCurrentVariables(vars);
  }

  public void addVariable(String name, MetadataType type) {
    variablesTracker.addVariable(name, type);
  }

  /**
   * Paired with exitChain on the variables tracker.
   */
  public void enterChain() {
    variablesTracker.enterChain();
  }

  public void saveCurrentVariables() {
    variablesTracker.saveCurrentVariables();
  }

  public void goBackToPreviousVariables() {
    variablesTracker.goBackToPreviousVariables();
  }

  public void removeVariable(String name) {
    variablesTracker.removeVariable(name);
  }

  public void addVariablesPreComposable(Map<String, MetadataType> addedVars) {
    variablesTracker.addVariablesPreComposable(addedVars);
  }

  /**
   * The combination function is handed to the variables tracker unchanged; the overload below lets
   * the tracker use its own rule.
   */
  public void combineVariables(List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainsVariables,
                               BinaryOperator<MetadataType> combinationFunction) {
    variablesTracker.combineVariables(chainsVariables, combinationFunction);
  }

  public void combineVariables(List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainsVariables) {
    variablesTracker.combineVariables(chainsVariables);
  }

  public void exitChain() {
    variablesTracker.exitChain();
  }

  /**
   * Only membership is recorded; marking a location twice has no further effect.
   */
  public void markAsManuallyTraversed(ComponentLocation location) {
    manuallyTraversed.add(location);
  }

  public boolean isManuallyTraversed(ComponentLocation location) {
    return manuallyTraversed.contains(location);
  }

  /**
   * Binding names are collected per location in a set created on first use, so repeated names are
   * stored once.
   */
  public void setModifiesBinding(ComponentLocation location, String binding) {
    modifiedBindings.computeIfAbsent(location, ignored -> new HashSet<>())
        .add(binding);
  }

  /**
   * Returns false when the location has no entry at all, so the get call is never reached with a
   * missing key.
   */
  public boolean modifiesBinding(ComponentLocation location, String binding) {
    return modifiedBindings.containsKey(location) && modifiedBindings.get(location).contains(binding);
  }

  /**
   * True until some output failure has been saved, even if input failures were recorded.
   */
  public boolean wasSuccessfulPropagation() {
    return success;
  }
}
