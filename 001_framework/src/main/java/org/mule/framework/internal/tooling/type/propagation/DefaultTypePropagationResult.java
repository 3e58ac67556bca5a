/*
 * Holds the outcome of type propagation over an application and, when asked, derives binding
 * conditions from it. The constructor indexes the AST components that have typed information.
 * retrieveConditions then computes per-component pre- and post-conditions once and lazily. For
 * each expression parameter, the expression language service reports which payload, attributes or
 * variable types the expression needs. addConditions ties that need to the component that last set
 * the binding, stepping past void operations, pass-through scopes and pass-through routers. Source
 * response parameters are checked against the flow's output, and an optional apikit event type
 * adds conditions on the main flow's output.
 */
package org.mule.framework.internal.tooling.type.propagation;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Collections.singletonList;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isCoreCollectionBasedScopeOrRouter;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isCorePassThroughRouter;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isCorePassThroughScope;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isErrorResponseParameterOfSource;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isOrBehavesLikeVoidOperationForBinding;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isSuccessResponseParameterOfSource;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.skipConditionsFor;
import static org.mule.framework.internal.tooling.type.propagation.utils.ExpressionUtils.createMessageCallback;
import static org.mule.metadata.api.model.MetadataFormat.JAVA;

import com.mulesoft.mule.framework.api.tooling.type.bindings.BindingCondition;
import com.mulesoft.mule.framework.api.tooling.type.bindings.ComponentConditions;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationResult;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedChainComponent;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedEventField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.mule.framework.internal.tooling.type.propagation.utils.ConditionsBuilder;
import org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils;
import org.mule.framework.internal.tooling.type.propagation.utils.DefaultBindingCondition;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MuleEventMetadataType;
import org.mule.metadata.message.api.MuleEventMetadataTypeBuilder;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.Reference;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation.DefaultLocationPart;

public final class DefaultTypePropagationResult implements TypePropagationResult {

  /**
   * Java-format any type; a computed requirement equal to it is dropped in addConditions because
   * it constrains nothing.
   */
  private final static MetadataType ANY_TYPE = new BaseTypeBuilder(JAVA).anyType().build();

  private final boolean success;

  /**
   * Location of the flow that apikit conditions are attached to in setApiKitConditions.
   */
  private final ComponentLocation mainFlow;

  /**
   * Typed information per analyzed component location; its key set decides which components get a
   * ConditionsBuilder and which locations the hierarchy verifier treats as relevant.
   */
  private final Map<ComponentLocation, TypedChainComponent> info;

  /**
   * Only holds components whose location is a key of info, so every key here also has a builder in
   * the conditions map. Insertion order follows the application's recursive stream, which decides
   * which source counts as the first one in lazyRetrieveConditions.
   */
  private final Map<ComponentLocation, ComponentAst> toAst = new LinkedHashMap<>();

  // Output Failures
  private final List<I18nMessage> failures;

  /**
   * Input metadata failures per component location, attached to that component's conditions and
   * matched to single parameters by name in addConditions.
   */
  private final Map<ComponentLocation, List<MetadataFailure>> inputFailures;

  /**
   * Computes the event type an expression needs. It is null in the short failure factory, which is
   * harmless only because that result has no typed components to analyze.
   */
  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;

  /**
   * Answers parent/child and common-sibling questions between locations, limited to locations
   * present in info.
   */
  private final LocationHierarchyVerifier hierarchyVerifier;

  /**
   * Computed on the first retrieveConditions call and reused afterwards, so the expression service
   * is only invoked when conditions are actually requested.
   */
  private final LazyValue<Map<ComponentLocation, ComponentConditions>> cmpConditions;

  /**
   * Child chains of routers whose flow is interrupted; addConditions ignores them when looking for
   * who set a binding inside a router.
   */
  private final Set<ComponentLocation> interruptedChains;

  /**
   * @param success                         whether the propagation was successful or not
   * @param application                     the application of this propagation is calculated
   * @param info                            the relevant propagation information
   * @param outputFailures                  the errors found during type propagation
   * @param inputFailures                   the input errors found during type propagation
   * @param apikitOutput                    the spec var type which is set on the start of the app
   * @param expressionLanguageMetadataService the service used to calculate the input types of expressions
   */
  private DefaultTypePropagationResult(boolean success, ArtifactAst application,
                                       ComponentLocation mainFlow,
                                       Map<ComponentLocation, TypedChainComponent> info,
                                       Set<ComponentLocation> interruptedChains,
                                       List<I18nMessage> outputFailures,
                                       Map<ComponentLocation, List<MetadataFailure>> inputFailures,
                                       Optional<MuleEventMetadataType> apikitOutput,
                                       ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    this.success = success;
    this.info = info;
    // Walks the whole application AST and keeps only components that propagation produced typing
    // for, keyed by their location.
    application.recursiveStream()
        .filter(componentAst -> info.containsKey(componentAst.getLocation()))
        .forEach(componentAst -> toAst.put(componentAst.getLocation(), componentAst));
    this.failures = outputFailures;
    this.inputFailures = inputFailures;
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    // The predicate restricts hierarchy checks to locations with typed information.
    this.hierarchyVerifier = new LocationHierarchyVerifier(application, info::containsKey);
    // The apikit type is captured here, not stored in a field, and is only used when conditions
    // are first computed.
    this.cmpConditions = new LazyValue<>(() -> lazyRetrieveConditions(apikitOutput));
    this.mainFlow = mainFlow;
    this.interruptedChains = interruptedChains;
  }

  /**
   * Builds a valid result with no output failure messages; input failures may still be present and
   * become part of the conditions.
   */
  public static DefaultTypePropagationResult success(ArtifactAst application,
                                                     ComponentLocation mainFlow,
                                                     Map<ComponentLocation, TypedChainComponent> info,
                                                     Set<ComponentLocation> interruptedChains,
                                                     Map<ComponentLocation, List<MetadataFailure>> inputFailures,
                                                     Optional<MuleEventMetadataType> apikitOutput,
                                                     ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    return new DefaultTypePropagationResult(true, application,
                                            mainFlow,
                                            info,
                                            interruptedChains,
                                            emptyList(),
                                            inputFailures,
                                            apikitOutput,
                                            expressionLanguageMetadataService);
  }

  /**
   * Builds an invalid result that still keeps the partial typing so that conditions can be
   * computed for what was analyzed; no apikit type is applied.
   */
  public static DefaultTypePropagationResult failure(ArtifactAst application,
                                                     ComponentLocation mainFlow,
                                                     List<I18nMessage> errorMessages,
                                                     Map<ComponentLocation, TypedChainComponent> partialInfo,
                                                     Set<ComponentLocation> interruptedChains,
                                                     Map<ComponentLocation, List<MetadataFailure>> inputFailures,
                                                     ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    return new DefaultTypePropagationResult(false, application,
                                            mainFlow,
                                            partialInfo,
                                            interruptedChains,
                                            errorMessages,
                                            inputFailures,
                                            empty(),
                                            expressionLanguageMetadataService);
  }

  /**
   * Builds an invalid result with no typing at all, so retrieveConditions yields an empty map and
   * the null expression service is never reached.
   */
  public static DefaultTypePropagationResult failure(ArtifactAst application,
                                                     ComponentLocation mainFlow,
                                                     List<I18nMessage> errorMessages) {
    return new DefaultTypePropagationResult(false,
                                            application,
                                            mainFlow,
                                            emptyMap(),
                                            emptySet(),
                                            errorMessages,
                                            emptyMap(),
                                            empty(),
                                            null);
  }

  @Override
  public boolean isValid() {
    return success;
  }

  /**
   * Returns empty both when the location was not analyzed and when it is mapped to a null value.
   */
  @Override
  public Optional<TypedChainComponent> getTypedComponent(ComponentLocation location) {
    if (!info.containsKey(location)) {
      return empty();
    }
    return ofNullable(info.get(location));
  }


  @Override
  public Stream<ComponentPropagationResult> getComponentPropagationResults() {
    return info.entrySet().stream()
            .map(entry -> new DefaultComponentPropagationResult(entry.getKey(), entry.getValue()));
  }

  @Override
  public List<I18nMessage> failureMessages() {
    return failures;
  }

  @Override
  public Map<ComponentLocation, ComponentConditions> retrieveConditions() {
    return cmpConditions.get();
  }

  /**
   * Computes the conditions in three passes over one shared builder map. First, every analyzed
   * component's ordinary expression parameters are analyzed against their input typing. Second,
   * only the first source component in AST order has its success and error response parameters
   * analyzed against the typing of its enclosing flow. Third, apikit conditions are added when a
   * type was given.
   */
  private Map<ComponentLocation, ComponentConditions> lazyRetrieveConditions(Optional<MuleEventMetadataType> apikitOutput) {
    // One builder per analyzed location, so later lookups by any toAst key or setter location
    // found through toAst never return null.
    Map<ComponentLocation, ConditionsBuilder> conditions = info.keySet().stream()
        .collect(toMap(loc -> loc, loc -> new ConditionsBuilder()));

    toAst.forEach((location, componentAst) -> analyzeParameterForComponent(location, componentAst, conditions, empty()));

    // Picks the first component whose model is a SourceModel; the flow typing is looked up via
    // flowLocation. When the flow has no typing the Optional is empty and
    // analyzeParameterForComponent falls back to its non-source path.
    toAst.keySet().stream()
        .filter(location -> toAst.get(location).getModel(SourceModel.class).isPresent())
        .findFirst()
        .ifPresent(location -> analyzeParameterForComponent(location, toAst.get(location),
                                                            conditions,
                                                            ofNullable(info.get(flowLocation(location)))));

    apikitOutput
        .ifPresent(type -> setApiKitConditions(conditions, type));

    // Freezes every builder, including those of components that received no condition.
    return conditions.entrySet().stream()
        .collect(toMap(Map.Entry::getKey, entry -> entry.getValue().build()));
  }

  /**
   * Treats the apikit event type as a requirement on what the main flow produces. Payload,
   * attributes and each variable are compared with the main flow's output typing, with no
   * parameter model, so skipConditionsFor is not consulted.
   */
  private void setApiKitConditions(Map<ComponentLocation, ConditionsBuilder> conditions, MuleEventMetadataType eventType) {
    ComponentAst mainFlowAst = toAst.get(mainFlow);

    eventType.getMessageType().getPayloadType()
        .ifPresent(payloadType -> addConditions(conditions, "payload", mainFlowAst,
                                                of(info.get(mainFlow).getPayloadType()),
                                                null, payloadType));
    eventType.getMessageType().getAttributesType()
        .ifPresent(attrType -> addConditions(conditions, "attributes", mainFlowAst,
                                             info.get(mainFlow).getAttributesType(),
                                             null, attrType));
    // Variable keys are turned into binding names such as vars.id, the same form addConditions and
    // the field helpers use.
    eventType.getVariables().getFields()
        .forEach(varType -> {
          String varName = varType.getKey().getName().toString();
          Optional<TypedEventField> actualVariableTyping =
              ofNullable(info.get(mainFlow).getOutputVarTypes().get(varName));
          addConditions(conditions, "vars." + varName, mainFlowAst,
                        actualVariableTyping,
                        null, varType.getValue());
              });
  }

  /**
   * Keeps only the root container name and the first location part. For a source whose parts are
   * the flow part followed by the source part, the result points at the flow itself. The cast
   * requires that part to be a DefaultLocationPart.
   */
  private static ComponentLocation flowLocation(ComponentLocation location) {
    return new DefaultComponentLocation(of(location.getRootContainerName()),
                                        singletonList((DefaultLocationPart) location.getParts().get(0)));
  }

  /**
   * Matches each parameter named in the component's input metadata with the component parameter of
   * the same model name and analyzes it against its expected type. A present flowOutput selects
   * the source-response path and also becomes the typing to compare against; otherwise the
   * component's own typing is used.
   */
  private void analyzeParameterForComponent(ComponentLocation location, ComponentAst componentAst,
                                            Map<ComponentLocation, ConditionsBuilder> conditions,
                                            Optional<TypedChainComponent> flowOutput) {
    TypedChainComponent typedChainComponent = flowOutput.orElse(info.get(location));

    // Components whose typing has no metadata types descriptor produce no expression conditions,
    // but their input failures are still attached below.
    info.get(location)
        .getMetadataTypesDescriptor()
        .map(ComponentMetadataTypesDescriptor::getInputMetadata)
        .ifPresent(inputMetadata -> inputMetadata
            .forEach((param, expectedType) -> componentAst.getParameters().stream()
                .filter(parameterAst -> parameterAst.getModel().getName().equals(param))
                .findFirst()
                .ifPresent(parameterAst -> {
                  if (flowOutput.isPresent()) {
                    analyzeParameterSource(conditions, componentAst,
                                           typedChainComponent, parameterAst, expectedType);
                  } else {
                    analyzeParameter(conditions, componentAst, typedChainComponent, parameterAst, expectedType);
                  }
                })));

    // Failures are attached whether or not any parameter produced a condition.
    List<MetadataFailure> infailures = inputFailures.get(location);
    if (infailures != null) {
      conditions.get(location).withFailures(infailures);
    }
  }

  /**
   * Computes what event an ordinary expression parameter needs and records a condition for each
   * binding it reads, compared with the typing the component receives as input: input payload,
   * input attributes and variables in scope.
   */
  private void analyzeParameter(Map<ComponentLocation, ConditionsBuilder> conditions, ComponentAst componentAst,
                                TypedChainComponent typedChainComponent,
                                ComponentParameterAst parameterAst,
                                MetadataType expectedType) {
    if (parameterAst.getModel().getExpressionSupport().equals(ExpressionSupport.NOT_SUPPORTED)) {
      // If expressions are not supported, the calculated type would be payload being anyType
      return;
    }

    if (!parameterAst.getValue().isLeft()) {
      // If no expression, no chance of finding input at all
      return;
    }

    String paramExpression = parameterAst.getValue().getLeft();
    if (paramExpression == null) {
      // Failing to parse a parameter usually has a value of null. This should mean a failure of a previous stage.
      return;
    }

    // Source response parameters are skipped here and only analyzed through
    // analyzeParameterSource, so each parameter is handled by exactly one of the two paths.
    if (isErrorResponseParameterOfSource(parameterAst, componentAst)
        || isSuccessResponseParameterOfSource(parameterAst, componentAst)) {
      return; // This case will be handled separately for both error-handler and success.
    }

    // The service fills the builder with the payload, attributes and variable types the expression
    // requires for its result to match expectedType. The messages collected by the callback go
    // into a throwaway list and are not used here.
    MuleEventMetadataTypeBuilder builder = new MuleEventMetadataTypeBuilder();
    expressionLanguageMetadataService.getInputType(paramExpression, expectedType, builder,
                                                   createMessageCallback(new ArrayList<>()));
    MuleEventMetadataType calculatedInput = builder.build();

    calculatedInput.getMessageType().getPayloadType()
        .ifPresent(type -> addConditions(conditions, "payload", componentAst,
                                         typedChainComponent.getInputPayloadType(),
                                         parameterAst.getModel(), type));
    calculatedInput.getMessageType().getAttributesType()
        .ifPresent(type -> addConditions(conditions, "attributes", componentAst,
                                         typedChainComponent.getInputAttributesType(),
                                         parameterAst.getModel(),
                                         type));
    // Each variable the expression reads is compared with the variable of that name in scope; an
    // undeclared variable gives an empty typing, so the condition later has no setter location.
    calculatedInput.getVariables().getFields()
        .forEach(variable -> {
          String varName = variable.getKey().getName().toString();
          Optional<TypedEventField> actualVariableTyping =
              ofNullable(typedChainComponent.getVarsInScopeTypes().get(varName));
          addConditions(conditions, "vars." + varName, componentAst,
                        actualVariableTyping,
                        parameterAst.getModel(), variable.getValue());
        });
  }

  /**
   * Mirror of analyzeParameter for source success and error response parameters. These run after
   * the flow completes, so the comparison uses the flow's output typing: output payload, output
   * attributes and output variables, not the component's input.
   */
  private void analyzeParameterSource(Map<ComponentLocation, ConditionsBuilder> conditions, ComponentAst componentAst,
                                      TypedChainComponent typedChainComponent,
                                      ComponentParameterAst parameterAst,
                                      MetadataType expectedType) {
    if (parameterAst.getModel().getExpressionSupport().equals(ExpressionSupport.NOT_SUPPORTED)) {
      // If expressions are not supported, the calculated type would be payload being anyType
      return;
    }

    if (!parameterAst.getValue().isLeft()) {
      // If no expression no chance of finding input at all
      return;
    }

    String paramExpression = parameterAst.getValue().getLeft();
    if (paramExpression == null) {
      // Failing to parse a parameter usually has a value of null. This should mean a failure of a previous stage.
      return;
    }

    // Anything that is not a response parameter of the source was already handled by
    // analyzeParameter.
    if (!isErrorResponseParameterOfSource(parameterAst, componentAst)
        && !isSuccessResponseParameterOfSource(parameterAst, componentAst)) {
      return; // Other parameters are handled by analyzeParameter.
    }

    MuleEventMetadataTypeBuilder builder = new MuleEventMetadataTypeBuilder();
    expressionLanguageMetadataService.getInputType(paramExpression, expectedType, builder,
                                                   createMessageCallback(new ArrayList<>()));
    MuleEventMetadataType calculatedInput = builder.build();

    // The flow's output payload type is not optional, so it is wrapped to match the Optional the
    // other bindings carry.
    calculatedInput.getMessageType().getPayloadType()
        .ifPresent(type -> addConditions(conditions, "payload", componentAst,
                                         of(typedChainComponent.getPayloadType()),
                                         parameterAst.getModel(), type));
    calculatedInput.getMessageType().getAttributesType()
        .ifPresent(type -> addConditions(conditions, "attributes", componentAst,
                                         typedChainComponent.getAttributesType(),
                                         parameterAst.getModel(),
                                         type));
    calculatedInput.getVariables().getFields()
        .forEach(variable -> {
          String varName = variable.getKey().getName().toString();
          Optional<TypedEventField> actualVariableTyping =
              ofNullable(typedChainComponent.getOutputVarTypes().get(varName));
          addConditions(conditions, "vars." + varName, componentAst,
                        actualVariableTyping,
                        parameterAst.getModel(), variable.getValue());
        });
  }

  /**
   * Records that componentAst needs bindingName to have type and, when possible, which component
   * must produce it. The condition becomes a pre-condition of the consumer and a post-condition of
   * the producer. The producer starts as the last definer of the actual typing and is then moved
   * past scopes, void operations and routers. For a pass-through router, each branch that sets the
   * binding gets its own condition through recursion.
   */
  private void addConditions(Map<ComponentLocation, ConditionsBuilder> conditions, String bindingName,
                             ComponentAst componentAst,
                             Optional<TypedEventField> typedEventField,
                             ParameterModel paramModel,
                             MetadataType type) {
    // A null paramModel (apikit conditions) bypasses the per-parameter skip rules.
    if (paramModel != null && skipConditionsFor(componentAst, paramModel)) {
      return;
    }
    if (type.equals(ANY_TYPE)) {
      // If there is a type and it is of any no condition should be set because it will not help understand anything.
      return;
    }

    // Setter locations outside the analyzed components are dropped, leaving the condition without
    // a producer.
    Optional<ComponentLocation> conditionAt = typedEventField
        // This location returns the component which last set this.
        .flatMap(TypedEventField::getLastValueDefinitionLocation)
        .filter(toAst::containsKey);

    // Uses the unadjusted setter so that a component nested inside a collection scope or router
    // reshapes that scope's collection requirement.
    updateBindingTypeIfCollection(conditionAt, componentAst, conditions, type);

    conditionAt = updateConditionToCorrectComponent(conditionAt, componentAst, bindingName);

    // Inside a pass-through router the value may come from any branch. Every branch that sets the
    // binding gets a condition, and the router's own input modifier is also used only if some
    // non-interrupted branch leaves the binding untouched.
    if (conditionAt.isPresent() && isCorePassThroughRouter(conditionAt.get())) {
      // A holder is needed because the flag is written from inside the lambda below.
      final Reference<Boolean> addConditionToInputOfRouter = new Reference<>(false);
      toAst.get(conditionAt.get()).directChildren()
          .forEach(childChain -> {
            if (interruptedChains.contains(childChain.getLocation())) {
              return;
            }
            Optional<ComponentLocation> modifier = realModifier(childChain, bindingName);
            if (!modifier.isPresent()) {
              addConditionToInputOfRouter.set(true);
              return;
            }
            // Recursion starts from the branch modifier's output field, so that modifier's
            // last-definition location becomes the candidate producer for this branch.
            addConditions(conditions, bindingName, componentAst, outputTypedEventField(bindingName, modifier.get()),
                          paramModel, type);
          });
      // Every considered branch sets the binding, so nothing reaches the consumer from the
      // router's input and no further condition is added.
      if (!addConditionToInputOfRouter.get()) {
        return;
      }
      // At least one branch passes the value through, so the producer is whatever fed the router,
      // walked back past void operations; this can end up empty.
      conditionAt = modifierOfInput(conditionAt.get(), componentAst.getLocation(), bindingName);
    }

    // Links the condition to an input failure of this component whose failing element names the
    // same parameter, if one exists.
    List<MetadataFailure> componentFailures = inputFailures.get(componentAst.getLocation());
    Optional<MetadataFailure> possibleFailure = empty();
    if (componentFailures != null) {
      possibleFailure = inputFailures.get(componentAst.getLocation())
          .stream()
          .filter(failure -> failure.getFailingElement()
              .map(el -> el.equals(paramModel.getName()))
              .orElse(false))
          .findFirst();
    }

    BindingCondition condition =
        new DefaultBindingCondition(componentAst.getLocation(), conditionAt, paramModel, bindingName, type, possibleFailure);
    // The consumer's builder always exists because componentAst comes from toAst; the producer
    // side is only updated when a setter location survived the adjustments above.
    conditions.get(componentAst.getLocation()).withPreCondition(condition);
    conditionAt.ifPresent(locationAt -> conditions.get(locationAt).withPostCondition(condition));
  }

  /**
   * Moves the candidate setter to the component that really produced the value for componentAst.
   * Setters at a different error-handling level are discarded. An enclosing setter, such as the
   * scope the consumer sits in, is kept as is. A pass-through scope is replaced by its last
   * modifying child, or else by its input modifier, or else kept. Any other setter is walked back
   * past void operations.
   */
  private Optional<ComponentLocation> updateConditionToCorrectComponent(Optional<ComponentLocation> conditionAt,
                                                                        ComponentAst componentAst,
                                                                        String bindingName) {
    return conditionAt
        .filter(loc -> CoreUtils.sameLevelOfErrorHandling(componentAst.getLocation(), loc))
        .map(loc -> {
          if (hierarchyVerifier.isChildElement(loc, componentAst.getLocation())) {
            return loc;
          }
          if (CoreUtils.isCorePassThroughScope(loc)) {
            return realModifier(toAst.get(loc), bindingName)
                .orElseGet(() -> modifierOfInput(loc, componentAst.getLocation(), bindingName)
                    .orElse(loc));
          }
          return firstNonVoidOperation(loc, componentAst.getLocation(), bindingName);
        });
  }

  /**
   * When the setter is a collection-based scope or router that encloses the consumer, the
   * requirement on its items becomes a requirement on its collection. For example, a nested
   * component needing a String turns the scope's existing collection pre-condition into an array
   * of String. Nothing changes if that scope has no collection pre-condition.
   */
  private void updateBindingTypeIfCollection(Optional<ComponentLocation> conditionAt, ComponentAst componentAst,
                                             Map<ComponentLocation, ConditionsBuilder> conditions, MetadataType type) {
    conditionAt.ifPresent(loc -> {
      if (isCoreCollectionBasedScopeOrRouter(toAst.get(loc))
          && hierarchyVerifier.isChildElement(loc, componentAst.getLocation())) {
        conditions.get(loc)
            .getCoreCollectionPreCondition()
            .ifPresent(cond -> {
              DefaultBindingCondition bindingCondition = (DefaultBindingCondition) cond;
              bindingCondition.updateType(new BaseTypeBuilder(JAVA)
                  .arrayType().of(type).build());
            });
      }
    });
  }

  /**
   * Finds who produced the binding as location received it, walked back past void operations
   * relative to forLocation. It is empty when that input has no analyzed definer.
   */
  private Optional<ComponentLocation> modifierOfInput(ComponentLocation location, ComponentLocation forLocation,
                                                      String binding) {
    return inputTypedEventField(binding, location)
        .flatMap(TypedEventField::getLastValueDefinitionLocation)
        .filter(toAst::containsKey)
        .map(loc -> firstNonVoidOperation(loc, forLocation, binding));
  }

  /*
   * Walks back from location through the components that defined the binding's input until it finds one that is not
   * void for the binding and has no void component up to the common sibling with forLocation.
   */
  private ComponentLocation firstNonVoidOperation(ComponentLocation location, ComponentLocation forLocation,
                                                  String binding) {
    // Void operations and those that behave like void for this binding pass the value through
    // unchanged, so they cannot be the producer.
    boolean theComponentIsVoid = isOrBehavesLikeVoidOperationForBinding(toAst.get(location), binding);

    boolean upToCommonSiblingItIsNotVoid = hierarchyVerifier
        .allUpToCommonSibling(location, forLocation,
                              loc -> !isOrBehavesLikeVoidOperationForBinding(toAst.get(loc), binding));

    if (!theComponentIsVoid
        && upToCommonSiblingItIsNotVoid) {
      return location;
    }

    // Otherwise steps to whoever set this location's input value and repeats. When no analyzed
    // definer exists, the current location is returned as the best known producer.
    return inputTypedEventField(binding, location)
        .flatMap(TypedEventField::getLastValueDefinitionLocation)
        .filter(toAst::containsKey) // Only locations of analyzed components are followed.
        .map(loc -> firstNonVoidOperation(loc, forLocation, binding))
        .orElse(location);
  }

  /**
   * Scans the chain's direct children from last to first, so the last child that set the binding
   * is the one whose value leaves the chain. A modifying pass-through scope is searched
   * recursively, which can yield empty if nothing inside it is a modifier.
   */
  private Optional<ComponentLocation> realModifier(ComponentAst chain, String binding) {
    List<ComponentAst> children = chain.directChildren();

    // TODO in case of nested scopes this only monitors the nearest element and not all elements.
    for (int i = children.size() - 1; i >= 0; i--) {
      if (modifiesBinding(binding, children.get(i).getLocation())) {
        ComponentAst modifier = children.get(i);
        if (isCorePassThroughScope(modifier.getLocation())) {
          return realModifier(modifier, binding);
        } else {
          return of(modifier.getLocation());
        }
      }
    }
    return empty();
  }

  /**
   * Maps a binding name to the typing location received as input. payload and attributes are
   * special names, and anything else is treated as a variable whose name follows the vars. prefix,
   * e.g. vars.id looks up id. The location must be a key of info.
   */
  private Optional<TypedEventField> inputTypedEventField(String binding, ComponentLocation location) {
    Optional<TypedEventField> setter;
    if (binding.equals("payload")) {
      setter = info.get(location).getInputPayloadType();
    } else if (binding.equals("attributes")) {
      setter = info.get(location).getInputAttributesType();
    } else {
      setter = ofNullable(info.get(location).getVarsInScopeTypes().get(binding.substring("vars.".length())));
    }
    return setter;
  }

  /**
   * Same mapping as inputTypedEventField but over the typing the component produces, so it
   * describes the value after the component ran.
   */
  private Optional<TypedEventField> outputTypedEventField(String binding, ComponentLocation location) {
    Optional<TypedEventField> setter;
    if (binding.equals("payload")) {
      setter = of(info.get(location).getPayloadType());
    } else if (binding.equals("attributes")) {
      setter = info.get(location).getAttributesType();
    } else {
      setter = ofNullable(info.get(location).getOutputVarTypes().get(binding.substring("vars.".length())));
    }
    return setter;
  }

  /**
   * True only when the component's own output records itself as the last definer of the binding,
   * meaning it wrote the value rather than passing one through. It is false for unanalyzed
   * locations, absent attributes typing or variables the component does not output.
   */
  private boolean modifiesBinding(String binding, ComponentLocation location) {
    if (!info.containsKey(location)) {
      return false;
    }
    if (binding.equals("payload")) {
      return info.get(location).getPayloadType()
          .getLastValueDefinitionLocation()
          .map(loc -> loc.equals(location))
          .orElse(false);
    } else if (binding.equals("attributes")) {
      return info.get(location).getAttributesType()
          .flatMap(TypedEventField::getLastValueDefinitionLocation)
          .map(loc -> loc.equals(location))
          .orElse(false);
    } else {
      TypedEventField varField =
          info.get(location).getOutputVarTypes()
              .get(binding.substring("vars.".length()));
      if (varField == null) {
        return false;
      }
      return varField.getLastValueDefinitionLocation()
          .map(loc -> loc.equals(location))
          .orElse(false);
    }
  }
  /**
   * Immutable location/typing pair returned by getComponentPropagationResults.
   */
  private final static class DefaultComponentPropagationResult implements ComponentPropagationResult {
    private final ComponentLocation location;
    private final TypedChainComponent typedChainComponent;

    private DefaultComponentPropagationResult(ComponentLocation location, TypedChainComponent typedChainComponent) {
      this.location = location;
      this.typedChainComponent = typedChainComponent;
    }

    @Override
    public ComponentLocation getLocation() {
      return this.location;
    }

    @Override
    public TypedChainComponent getTypedChainComponent() {
      return this.typedChainComponent;
    }
  }

}
