/*
 * Resolves the message and variable types seen by each component along a flow's execution path
 * tree by walking it in order and carrying the current payload, attributes, variables and error
 * binding in one shared TypePropagationStatus. Sources and plain operations are resolved through a
 * tooling type resolution session, while logger, transform and variable components go to
 * CoreTransformersHandler with callbacks that write back into the status. Scopes and routers get a
 * propagation context holding functions that walk their inner chains on demand, saving the state
 * before each chain and restoring or replacing it afterwards. Results per location are recorded in
 * the status and read back through the public getters after the traversal.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.ASYNC_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.BATCH_JOB_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.BATCH_ON_COMPLETE_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.CACHE_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.FOREACH_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.LOGGER_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.PARALLEL_FOREACH_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.SCATTER_GATHER_IDENTIFIER;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.belongsToMule;
import static org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils.isVoidOutput;
import static org.mule.framework.internal.tooling.type.propagation.utils.ModelsUtils.getTypedOperationModel;
import static org.mule.framework.internal.tooling.type.propagation.utils.ModelsUtils.getTypedSourceModel;
import static org.mule.metadata.api.model.MetadataFormat.JAVA;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SCOPE;
import static org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence.ONCE;
import static org.mule.runtime.api.metadata.resolving.FailureCode.NO_DYNAMIC_METADATA_AVAILABLE;
import static org.mule.runtime.api.metadata.resolving.MetadataComponent.INPUT;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.MuleToolingFramework;
import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;
import com.mulesoft.mule.framework.api.tooling.type.resolution.TypeResolutionSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.mule.framework.internal.tooling.type.propagation.utils.CoreUtils;
import org.mule.framework.internal.tooling.type.propagation.utils.ExpressionUtils;
import org.mule.framework.internal.tooling.type.propagation.utils.ExpressionsTypeResolver;
import org.mule.framework.internal.tooling.type.propagation.utils.ModelsUtils;
import org.mule.framework.internal.tooling.type.propagation.utils.TypingUtils;
import org.mule.framework.internal.tooling.type.resolution.InternalTypeResolutionSession;
import org.mule.framework.internal.tooling.type.resolution.NullTypeResolutionPropagationContext;
import org.mule.framework.internal.tooling.type.resolution.TypeResolutionPropagationContext;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ComposableModel;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence;
import org.mule.runtime.api.meta.model.nested.NestedChainModel;
import org.mule.runtime.api.meta.model.nested.NestedRouteModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.util.MuleAstUtils;
import org.mule.runtime.cfg.api.BaseChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.extension.api.model.ImmutableOutputModel;
import org.mule.runtime.extension.api.property.NoWrapperModelProperty;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chain execution path tree visitor that is able to resolve the types of each component on an execution path while also
 * taking into account conditional and repeated sections, by propagating the message and variable types through the inner
 * chains of scopes and routers.
 * <p>
 * One of the methods <code>initialMessage(...)</code>, <code>initialPayload(...)</code> or <code>initialAttributes(...)</code>
 * may be called before the traversal to set the message received by the first component.
 */
public class TypePropagationCFGVisitor extends BaseChainExecutionPathTreeVisitor {

  private static final Logger LOGGER = LoggerFactory.getLogger(TypePropagationCFGVisitor.class);

  /**
   * Read from the "General" parameter group in getConfigurationHandler to pick the configuration
   * used when resolving a component's types.
   */
  private static final String CONFIG_ATTRIBUTE_NAME = "config-ref";

  /**
   * Fallback type: the output given to scopes or routers that have no OperationModel, and the
   * element type when scatter-gather variable types cannot be merged.
   */
  private static final MetadataType ANY_TYPE = new BaseTypeBuilder(JAVA).anyType().build();
  /**
   * Used as the attributes type for the records of a batch job, where no message attributes apply.
   */
  public final static MetadataType VOID_TYPE = new BaseTypeBuilder(JAVA).voidType().build();

  private final InternalMuleFramework framework;
  private final MuleToolingFramework toolingFramework;

  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
  private final CoreTransformersHandler coreTransformersHandler;
  private final ComponentLocation propagationTarget;
  /**
   * Shared mutable state written and read by every visit method: current message and variables,
   * per-location inputs, outputs, failures and saved states. Nearly all methods depend on the
   * order in which they push and restore states here.
   */
  private final TypePropagationStatus status;

  /**
   * Set by the initial* methods; when true, visitSource returns at once, so the initial message
   * given by the caller is not replaced by the source's resolved output.
   */
  private boolean skipSource = false;

  /**
   * One status and one transformers handler are created per visitor, so the results read later
   * through getResult and the other getters belong to the traversals run on this instance.
   */
  public TypePropagationCFGVisitor(InternalMuleFramework framework,
                                   ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                   ComponentLocation propagationTarget,
                                   TypeOverridesRepository typeOverridesRepository) {
    this.framework = framework;
    this.toolingFramework = framework.getToolingFramework();
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.coreTransformersHandler =
        new CoreTransformersHandler(expressionLanguageMetadataService);
    this.propagationTarget = propagationTarget;
    this.status = new TypePropagationStatus(typeOverridesRepository, expressionLanguageMetadataService);
  }

  /**
   * Sets the initial message for the first component in the traversed execution path.
   *
   * @param message the initial message type.
   * @param forced  if <code>true</code>, the traversal of the actual source is skipped.
   */
  public void initialMessage(MessageMetadataType message, boolean forced) {
    // The forced flag is stored before the message so that a later visitSource knows whether to
    // keep this message or overwrite it with the source's output.
    skipSource = forced;
    this.status.setInitialMessage(message);
  }

  /**
   * Sets the initial message for the first component in the traversed execution path, skipping the traversal of the source.
   *
   * @param message the initial message type.
   */
  public void initialMessage(MessageMetadataType message) {
    initialMessage(message, true);
  }

  /**
   * Sets the initial payload for the first component in the traversed execution path.
   *
   * @param payload the initial payload type.
   * @param forced  if <code>true</code>, the traversal of the actual source is skipped.
   */
  public void initialPayload(MetadataType payload, boolean forced) {
    skipSource = forced;
    this.status.setInitialPayload(payload);
  }

  /**
   * Sets the initial attributes for the first component in the traversed execution path.
   *
   * @param attributesType the initial attributes type.
   * @param forced         if <code>true</code>, the traversal of the actual source is skipped.
   */
  public void initialAttributes(MetadataType attributesType, boolean forced) {
    skipSource = forced;
    this.status.setInitialAttributes(attributesType);
  }

  /**
   * Resolves the source's types without any propagation context, since nothing comes before it,
   * and turns its output into the initial message of the path. A missing SourceModel or a failed
   * resolution records an output failure and leaves the initial message unchanged.
   */
  @Override
  public void visitSource(ChainExecutionPathTree source) {
    if (skipSource) {
      return;
    }
    ComponentAst sourceAst = source.getComponentAst();
    Optional<SourceModel> model = sourceAst.getModel(SourceModel.class);
    ComponentLocation sourceLocation = sourceAst.getLocation();
    if (!model.isPresent()) {
      status
          .saveOutputsFailure(sourceAst, MetadataFailure.Builder.newFailure()
              .withMessage(String.format("Component at location %s has no SourceModel",
                                         sourceAst.getLocation().getLocation()))
              .withFailureCode(NO_DYNAMIC_METADATA_AVAILABLE)
              .onComponent());
      return;
    }
    MetadataResult<ComponentMetadataTypesDescriptor> result =
        resolveComponentTypes(sourceAst, NullTypeResolutionPropagationContext.getInstance());
    if (!result.isSuccess()) {
      this.status.saveOutputsFailure(sourceAst, result.getFailures());
      return;
    }
    // The typed model returned here replaces the generic model in the status, and its output and
    // attributes types become the message the first operation receives.
    SourceModel updatedModel = getAndUpdateTypedSourceModel(sourceLocation, model.get(), result.get());
    this.status.setInitialMessage(updatedModel.getOutput().getType(), updatedModel.getOutputAttributes().getType());
    this.status.saveOutputsMetadata(sourceAst, updatedModel);
    // A source always counts as having changed both payload and attributes.
    setModifiesMessage(sourceLocation);
    this.status.saveInputVariables(sourceAst);
    this.status.saveOutputVariables(sourceAst);
  }

  /**
   * Input variables are saved before the component changes anything and output variables after, so
   * each location keeps both snapshots. Core components flagged by CoreUtils are handled without
   * type resolution; all others are resolved with an empty propagation context.
   */
  @Override
  public void visitSimpleOperation(ChainExecutionPathTree operation) {
    ComponentAst componentAst = operation.getComponentAst();
    status.saveInputVariables(componentAst);
    if (CoreUtils.requiresSpecialHandling(componentAst.getIdentifier())) {
      resolveSpecialCases(operation);
    } else {
      visitAllOperations(operation, NullTypeResolutionPropagationContext.getInstance());
    }
    status.saveOutputVariables(componentAst);
  }

  /**
   * Only the inputs are recorded here; the referenced operation's output is set in
   * finishReferencedOperation, after the referenced chain has run.
   */
  @Override
  public void visitReferencedOperation(ChainExecutionPathTree operation) {
    ComponentAst componentAst = operation.getComponentAst();
    status.saveInputsMetadata(componentAst);
    status.saveInputVariables(componentAst);
    status.getErrorBindingType().ifPresent(et -> status.saveErrorType(componentAst, et));
  }

  /**
   * Computes the output from the message left by the referenced chain, applying any target value
   * expression to it. With a target variable, the message and variables are reset to what this
   * location received, and only the target variable holds the result; the message set by the
   * referenced chain is dropped.
   */
  @Override
  public void finishReferencedOperation(ChainExecutionPathTree operation) {
    MetadataType output = targetValue(operation, status.getCurrentPayload(),
                                             status.getCurrentAttributes());
    final Optional<String> targetVariable = CoreUtils.getTargetParameterValue(operation.getComponentAst());
    if (targetVariable.isPresent()) {
      ComponentLocation location = operation.getComponentAst().getLocation();
      status.setMessageTypes(status.getInputMetadata(location));
      status.setCurrentVariables(status.getInputVariables(location));
      status.addVariable(targetVariable.get(), output);
    }
    setOutputFromCurrentState(operation.getComponentAst());
    status.saveOutputVariables(operation.getComponentAst());
  }

  /**
   * Decides whether the inner chain at a container still needs walking. It is skipped when the
   * container already has output metadata, or when the propagation target has already been
   * resolved. As isMinimizedPropagation returns false here, any other case returns true; the
   * prefix check on location strings is not reached.
   */
  private boolean requiresPropagation(final ComponentLocation container) {
    if (this.status.containsOutputMetadata(container)) {
      return false;
    }
    if (this.status.containsOutputMetadata(propagationTarget)) {
      return false;
    }
    if (isMinimizedPropagation()) {
      return propagationTarget.getLocation().startsWith(container.getLocation());
    } else {
      return true;
    }
  }

  /**
   * Searches the whole subtree depth-first and returns true when the node itself or any descendant
   * still needs propagation, so one unresolved nested component is enough to walk every enclosing
   * chain.
   */
  private boolean shouldPropagateThroughInnerChain(ChainExecutionPathTree chainTree) {
    if (requiresPropagation(chainTree.getComponentAst().getLocation())) {
      return true;
    }
    return chainTree.children().stream().anyMatch(this::shouldPropagateThroughInnerChain);
  }

  /**
   * The resolver is built from the bindings of the moment it is called, so it sees the message
   * that arrives at the scope or router, not the one after it.
   */
  private PropagatedParameterTypeResolver getPropagatedParameterTypeResolver(final ComponentAst componentAst) {
    return new CFGPropagatedParameterTypeResolver(expressionLanguageMetadataService, getCurrentBindings(), componentAst);
  }

  /**
   * Resolves the scope component itself, giving it a context whose propagator can walk the inner
   * chain during resolution. The payload and attributes on arrival are captured first and used as
   * default outputs for scopes that keep the incoming message. When the subtree still needs
   * propagation, the scope is marked as manually traversed and the state is restored before
   * returning true, and scopeFinished then closes the inner chain.
   */
  @Override
  public boolean visitScope(ChainExecutionPathTree scope) {
    MetadataType defaultOutput = status.getCurrentPayload();
    MetadataType defaultOutputAttr = status.getCurrentAttributes();
    variablesPreComposable(scope);
    LOGGER.debug("Progagating through scope chain '{}'...", scope.getComponentAst());
    status.enterChain();
    // messagePreVisitChain always saves the state; it returns false for batch on-complete, or for
    // a batch job whose payload is not a collection, and then the scope component is not resolved
    // at all.
    if (messagePreVisitChain(scope)) {
      final CFGScopeMetadataContext scopeMetadataContext =
          new CFGScopeMetadataContext(getPropagatorForScope(scope), status.getCurrentPayload(), status.getCurrentAttributes());
      visitAllOperations(scope,
                         new CFGTypeResolutionPropagationContext(getPropagatedParameterTypeResolver(scope.getComponentAst()),
                                                                 scopeMetadataContext),
                         () -> defaultOutput, () -> defaultOutputAttr);
    }

    // The boolean returned here is the only signal the base visitor gets about walking the scope's
    // children; it is true only if some node in the scope's subtree has no recorded output yet.
    if (shouldPropagateThroughInnerChain(scope)) {
      status.markAsManuallyTraversed(scope.getComponentAst().getLocation());
      this.status.revertCurrentState();
      return true;
    }
    return false;
  }

  /**
   * Builds the function the scope metadata context calls with the chain's input message. It
   * expects the scope to have at least one child, the inner chain, walks that chain with this
   * visitor, and returns the last payload and attributes as a message. innerChainFinished runs in
   * finally so the saved state is consumed and the chain is exited even when the walk throws.
   */
  private Function<MessageMetadataType, MessageMetadataType> getPropagatorForScope(final ChainExecutionPathTree scope) {
    return chainInputMetadataType -> {
      ChainExecutionPathTree scopeChain = scope.children().get(0);
      this.status.saveCurrentState();
      try {
        chainInputMetadataType.getPayloadType().ifPresent(status::setPayload);
        chainInputMetadataType.getAttributesType().ifPresent(status::setAttributes);
        scopeChain.accept(this);
        return MessageMetadataType.builder()
            .payload(getLastMetadataType())
            .attributes(getLastAttributesType())
            .build();
      } finally {
        innerChainFinished(scopeChain);
      }
    };
  }

  /**
   * Only scopes marked in visitScope have their inner chain closed here; a saveCurrentState call
   * comes first because innerChainFinished may revert to a saved state when the chain has no
   * successful output. Variables from the chains are merged for every scope.
   */
  @Override
  public void scopeFinished(ChainExecutionPathTree scope) {
    ComponentLocation scopeLocation = scope.getComponentAst().getLocation();
    if (status.isManuallyTraversed(scopeLocation)) {
      status.saveCurrentState();
      innerChainFinished(scope.children().get(0));
    }
    variablesPostComposable(scope);
  }

  /**
   * The router is resolved with one propagator per route, built before resolution so the resolver
   * can walk any route and use its result. The return value tells whether any node under the
   * router still needs propagation.
   */
  @Override
  public boolean visitRouter(ChainExecutionPathTree router) {
    CFGRouterMetadataContext routerMetadataContext =
        new CFGRouterMetadataContext(getPropagatorsForRouter(router), status.getCurrentPayload(), status.getCurrentAttributes());
    variablesPreComposable(router);
    visitAllOperations(router,
                       new CFGTypeResolutionPropagationContext(getPropagatedParameterTypeResolver(router.getComponentAst()),
                                                               routerMetadataContext));
    return shouldPropagateThroughInnerChain(router);
  }

  /**
   * Routes without a NestedRouteModel produce no propagator and are left out, so the list may be
   * shorter than the router's children.
   */
  private List<CFGRouterMetadataContext.RoutePropagator> getPropagatorsForRouter(final ChainExecutionPathTree router) {
    final List<CFGRouterMetadataContext.RoutePropagator> propagators = new ArrayList<>();
    for (ChainExecutionPathTree route : router.children()) {
      getRoutePropagator(route).ifPresent(propagators::add);
    }
    return propagators;
  }

  private Optional<CFGRouterMetadataContext.RoutePropagator> getRoutePropagator(final ChainExecutionPathTree route) {
    return getRouteName(route)
        .map(routeName -> new CFGRouterMetadataContext.RoutePropagator(getRouteId(route), routeName,
                                                                       getRoutePropagationFunction(route)));
  }

  /**
   * Builds the key a route is known by in the router context. Location parts after the last
   * "route" part are collected in order; the last one gives the name from its identifier, or its
   * path if it has none. With more than one collected part the key is name[lastPath]; otherwise
   * the bare path is used when the route's chain has NoWrapperModelProperty, and the name in the
   * other cases. For parts myFlow/processors/0/route/1 only "1" is collected, so the key is "1".
   * At least one part must follow the last "route" part, as getLast throws on an empty list.
   */
  private static String getRouteId(final ChainExecutionPathTree route) {
    // True when the owner's nested route model that equals this route's model contains a chain
    // carrying NoWrapperModelProperty; routes without an owner model give false.
    final boolean routesOnlyByIndex = route.getOwnerModel()
        .map(ownerModel -> ownerModel.getNestedComponents().stream())
        .orElse(Stream.empty())
        .filter(routeModel -> route.getComponentAst().getModel(NestedRouteModel.class)
            .map(routeModel::equals)
            .orElse(false))
        .flatMap(routeModel -> routeModel.getNestedComponents().stream())
        .anyMatch(chainModel -> chainModel.getModelProperty(NoWrapperModelProperty.class).isPresent());
    final List<LocationPart> parts = route.getComponentAst().getLocation().getParts();
    final LinkedList<LocationPart> routeParts = new LinkedList<>();
    for (int i = parts.size() - 1; i >= 0; i--) {
      final LocationPart part = parts.get(i);
      if ("route".equals(part.getPartPath())) {
        break;
      }
      routeParts.addFirst(part);
    }
    final String routeName = routeParts.getLast().getPartIdentifier()
        .map(pId -> pId.getIdentifier().getName())
        .orElse(routeParts.getLast().getPartPath());
    if (routeParts.size() > 1) {
      return routeName + "[" + routeParts.getLast().getPartPath() + "]";
    }
    return routesOnlyByIndex
        ? routeParts.getLast().getPartPath()
        : routeName;
  }

  private static Optional<String> getRouteName(final ChainExecutionPathTree route) {
    return route.getComponentAst().getModel(NestedRouteModel.class).map(NamedObject::getName);
  }

  /**
   * Each call records the given input as the route's chain input and walks the route only if
   * something in it still needs propagation. A null result means no chain output was recorded for
   * the route. The state saved at the start is always restored in finally, so walking one route
   * never leaks its message into the next.
   */
  private Function<MessageMetadataType, MessageMetadataType> getRoutePropagationFunction(final ChainExecutionPathTree route) {
    return routeInputMetadataType -> {
      this.status.saveChainInputsMetadata(route.getComponentAst(), routeInputMetadataType);
      this.status.saveCurrentState();
      try {
        if (innerRouteStarted(route)) {
          route.accept(this);
          innerRouteFinished(route);
        }
        // Read from the status rather than the visitor's current state, so a route skipped by
        // innerRouteStarted can still return outputs recorded earlier.
        final Pair<MetadataType, MetadataType> routeResult = getChainResult(route);
        if (routeResult == null) {
          return null;
        }
        return MessageMetadataType.builder()
            .payload(routeResult.getFirst())
            .attributes(routeResult.getSecond())
            .build();
      } finally {
        this.status.revertCurrentState();
      }
    };
  }

  /**
   * Public entry point that prepares a route for walking: it saves state and input variables,
   * enters the chain and, when chain inputs were recorded for this route, starts the walk from
   * them. When no propagation is needed, nothing is changed and false is returned, so
   * innerRouteFinished must be called only after a true result.
   */
  public boolean innerRouteStarted(ChainExecutionPathTree innerChain) {
    if (shouldPropagateThroughInnerChain(innerChain)) {
      this.status.saveCurrentState();
      final ComponentAst routeAst = innerChain.getComponentAst();
      this.status.saveChainInputVariables(routeAst);
      LOGGER.debug("Progagating through router chain '{}'...", innerChain.getComponentAst());
      status.enterChain();
      MessageMetadataType routeInputMetadataType = this.status.getChainInputs(routeAst.getLocation());
      if (routeInputMetadataType != null) {
        routeInputMetadataType.getPayloadType().ifPresent(status::setPayload);
        routeInputMetadataType.getAttributesType().ifPresent(status::setAttributes);
      }
      return true;
    }
    return false;
  }

  /**
   * Outputs already recorded inside the route are cleared before the chain is closed, so a later
   * walk of the same route starts without the earlier results.
   */
  public void innerRouteFinished(ChainExecutionPathTree innerChain) {
    this.status.clearOutputsFor(innerChain.getComponentAst());
    this.innerChainFinished(innerChain);
  }

  /**
   * Returns payload first and attributes second, or null when the route has no recorded outputs.
   */
  public Pair<MetadataType, MetadataType> getChainResult(final ChainExecutionPathTree chain) {
    return status.getChainOutputs(chain.getComponentAst().getLocation());
  }

  @Override
  public void routerFinished(ChainExecutionPathTree router) {
    variablesPostComposable(router);
  }

  /**
   * Records the message and variables present where the error may be raised, so the handler later
   * starts from them.
   */
  @Override
  public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {
    this.status.errorHandlerMayBeInvokedWith(errorHandler.getComponentAst().getLocation(), status.getFullMessageType(),
                                             status.getCurrentVariables());
  }

  /**
   * Replaces the current message and variables with those recorded for this handler and enables
   * the error binding. The three pushes here must be undone in reverse by
   * errorHandlerPropagationComplete; until then every operation also saves the error type.
   */
  @Override
  public boolean errorHandlerStarted(ChainExecutionPathTree handler) {
    ComponentLocation location = handler.getComponentAst().getLocation();
    this.status.setModifiesBinding(location, "error");
    this.status.saveCurrentState();
    this.status.setMessageTypes(this.status.getInputMessageTypeForErrorHandler(location));
    this.status.saveCurrentVariables();
    this.status.setCurrentVariables(this.status.getVariableTypesForErrorHandler(location));
    this.status.enableErrorBinding();
    return true;
  }

  /**
   * Undoes errorHandlerStarted: variables first, then message state, then the error binding.
   */
  @Override
  public void errorHandlerPropagationComplete(ChainExecutionPathTree handler) {
    this.status.goBackToPreviousVariables();
    this.status.revertCurrentState();
    this.status.removeErrorBinding();
  }

  /**
   * Interrupted chains keep no chain outputs; innerChainFinished checks this before saving them.
   */
  @Override
  public void chainInterruptedWithError(ChainExecutionPathTree chain) {
    this.status.addInterruptedChain(chain.getComponentAst());
  }

  /**
   * The config-ref value is only used when it is a String; other values, and any exception from
   * looking up the handler, give an empty result so resolution goes on without a configuration.
   */
  private Optional<ConfigurationHandler> getConfigurationHandler(ComponentParameterization<?> params) {
    Object configRefValue = params.getParameter("General", CONFIG_ATTRIBUTE_NAME);
    try {
      return configRefValue instanceof String ? framework.getConfigurationHandler((String) configRefValue) : Optional.empty();
    } catch (Exception e) {
      // no config handler could be obtained for the passed config-ref
      return Optional.empty();
    }
  }

  /**
   * Looks up the component's output first and falls back to chain outputs, wrapped as a success,
   * so chain locations also answer. Null is returned when neither was recorded.
   */
  public MetadataResult<MessageMetadataType> getResult(ComponentLocation location) {
    MetadataResult<HasOutputModel> result = status.getOutputMetadata(location);
    if (result == null) {
      Pair<MetadataType, MetadataType> chainOutput = status.getChainOutputs(location);
      if (chainOutput != null) {
        return MetadataResult.success(MessageMetadataType.builder().payload(chainOutput.getFirst())
            .attributes(chainOutput.getSecond()).build());
      }
    }
    // A failed result is still mapped through its value, and toMessageMetadataType turns a null
    // model into a null message.
    return result != null ? mapMetadataResult(result, this::toMessageMetadataType) : null;
  }

  /**
   * Keeps the success or failure state and its failures, and changes only the carried value.
   */
  private <I, O> MetadataResult<O> mapMetadataResult(MetadataResult<I> metadataResult, Function<I, O> mapFunction) {
    return metadataResult.isSuccess()
        ? MetadataResult.success(mapFunction.apply(metadataResult.get()))
        : MetadataResult.failure(mapFunction.apply(metadataResult.get()), metadataResult.getFailures());
  }

  private MessageMetadataType toMessageMetadataType(HasOutputModel model) {
    return model == null ? null
        : MessageMetadataType.builder()
            .payload(model.getOutput().getType())
            .attributes(model.getOutputAttributes().getType())
            .build();
  }

  public MetadataType getLastMetadataType() {
    return status.getCurrentPayload();
  }

  public MetadataType getLastAttributesType() {
    return status.getCurrentAttributes();
  }

  public Map<String, MetadataType> getLastVariables() {
    return status.getCurrentVariables();
  }

  /**
   * Component inputs win over chain inputs; an empty result means neither was recorded.
   */
  public Optional<MessageMetadataType> getInput(ComponentLocation location) {
    MessageMetadataType input = status.getInputMetadata(location);
    return input != null ? Optional.of(input) : Optional.ofNullable(status.getChainInputs(location));
  }

  /**
   * Falls back from component input variables to chain input variables and then to an empty map,
   * so callers never receive null.
   */
  public Map<String, MetadataType> getInputVariables(ComponentLocation location) {
    return ofNullable(status.getInputVariablesNoDefault(location))
        .orElseGet(() -> ofNullable(status.getChainInputVariables(location))
            .orElseGet(Collections::emptyMap));
  }

  public Map<String, MetadataType> getOutputVariables(ComponentLocation location) {
    return ofNullable(status.getOutputVariables(location))
        .orElseGet(() -> ofNullable(status.getChainOutputVariables(location))
            .orElseGet(Collections::emptyMap));
  }

  public Optional<MetadataType> getErrorType(ComponentLocation location) {
    return status.getErrorType(location);
  }

  /**
   * Uses the live payload and attributes as defaults, read only when the output resolution needs
   * them.
   */
  private void visitAllOperations(ChainExecutionPathTree operation,
                                  TypeResolutionPropagationContext resolutionContext) {
    visitAllOperations(operation, resolutionContext, status::getCurrentPayload, status::getCurrentAttributes);
  }

  /**
   * Resolves one operation, scope or router and applies its output to the status. The defaults
   * stand for keeping the incoming message. Output failures stop here, input failures are only
   * recorded. Target and target value expressions decide whether the payload or a variable
   * receives the result, and scope and router contexts pass on any chain inputs found during
   * resolution.
   */
  private void visitAllOperations(ChainExecutionPathTree operation,
                                  TypeResolutionPropagationContext resolutionContext,
                                  Supplier<MetadataType> defaultOutput,
                                  Supplier<MetadataType> defaultOutputAttributes) {
    final ComponentAst operationAst = operation.getComponentAst();
    final ComponentLocation location = operationAst.getLocation();
    Optional<OperationModel> model = operationAst.getModel(OperationModel.class);
    this.status.saveInputsMetadata(operationAst);
    this.status.getErrorBindingType().ifPresent(et -> status.saveErrorType(operationAst, et));
    if (!model.isPresent()) {
      // Scopes and routers without an OperationModel are not failures; they get an Any payload and
      // no attributes.
      if (operationAst.getComponentType() == SCOPE || operationAst.getComponentType() == ROUTER) {
        setSpecialCasesOutputs(operationAst, ANY_TYPE, null);
      } else {
        status.saveOutputsFailure(operationAst, MetadataFailure.Builder
            .newFailure()
            .withMessage(String.format("Component in %s has no OperationModel", location.getLocation()))
            .withFailureCode(NO_DYNAMIC_METADATA_AVAILABLE)
            .onComponent());
      }
      return;
    }

    final MetadataResult<ComponentMetadataTypesDescriptor> resolutionResult =
        resolveComponentTypes(operationAst, resolutionContext);
    if (!recordResolutionFailuresAndShouldContinue(operationAst, resolutionResult)) {
      return;
    }
    OperationModel updatedModel = getAndUpdateTypedOperationModel(location, model.get(), resolutionResult.get());
    Pair<MetadataType, MetadataType> finalOutput =
        TypingUtils.getOutputFinalMetadataType(operationAst, resolutionResult.get(),
                                               defaultOutput, defaultOutputAttributes);
    MetadataType output = finalOutput.getFirst();
    MetadataType outputAttr = finalOutput.getSecond();
    // The target value expression is applied before the chain input handling and before the output
    // is saved; a failing expression gives null, so nothing is saved and the message is not
    // changed.
    output = targetValue(operation, output, outputAttr);
    // These calls update the status with the input of inner chains found during resolution;
    // handleScopeInputChainMetadata also sets the current payload and attributes and saves the
    // state.
    resolutionContext.getScopeChainInputMessageType()
        .ifPresent(chainMetadata -> handleScopeInputChainMetadata(operation, chainMetadata));
    resolutionContext.getRouteInputMessageTypes()
        .ifPresent(routesMetadata -> handleRouteInputChainMetadata(operation, routesMetadata));
    if (output != null) {
      // With a target variable the message does not change, so the recorded output is the default
      // payload, while the resolved value goes into the variable.
      final MetadataType actualOutput =
          CoreUtils.getTargetParameterValue(operation.getComponentAst()).isPresent()
              ? defaultOutput.get()
              : output;
      status.saveOutputsMetadata(operationAst,
                                 ModelsUtils.getOverriddenHasOutputModel(updatedModel,
                                                                         Optional.of(actualOutput),
                                                                         Optional.of(outputAttr)));
    }
    // Attributes are set from the resolved output even when a target variable was used, since
    // attributes come from getOutputFinalMetadataType.
    setOutputToCorrectVariable(operation, output);
    status.setAttributes(outputAttr);
  }

  /**
   * Sorts the failures by failing component: input failures are saved but resolution continues,
   * while any other failure is saved as an output failure and stops the caller. A result with only
   * INPUT failures therefore returns true.
   */
  private boolean
      recordResolutionFailuresAndShouldContinue(final ComponentAst componentAst,
                                                final MetadataResult<ComponentMetadataTypesDescriptor> resolutionResult) {
    if (resolutionResult.isSuccess()) {
      return true;
    }
    List<MetadataFailure> inputFailures = resolutionResult.getFailures().stream()
        .filter(failure -> failure.getFailingComponent().equals(INPUT))
        .collect(Collectors.toList());
    List<MetadataFailure> outputFailures = resolutionResult.getFailures().stream()
        .filter(failure -> !failure.getFailingComponent().equals(INPUT))
        .collect(Collectors.toList());

    if (!inputFailures.isEmpty()) {
      this.status.saveInputFailure(componentAst, inputFailures);
    }
    if (!outputFailures.isEmpty()) {
      this.status.saveOutputsFailure(componentAst, outputFailures);
      return false;
    }
    return true;
  }

  /**
   * Resolves the component's types in a session created for its extension and model, closed by
   * try-with-resources. If resolution with a configuration handler fails, it is retried without
   * one, and the retry is returned only when it succeeds; otherwise the first failure is kept. Any
   * exception, including from creating the session, becomes a failure result.
   */
  private MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(final ComponentAst componentAst,
                                                                                 final TypeResolutionPropagationContext resolutionContext) {
    Optional<ComponentModel> model = componentAst.getModel(ComponentModel.class);
    if (!model.isPresent()) {
      return MetadataResult.failure(MetadataFailure.Builder.newFailure()
          .withMessage("ComponentModel not available")
          .onComponent());
    }
    ComponentParameterization<OperationModel> parameterization =
        MuleAstUtils.createComponentParameterizationFromComponentAst(componentAst);
    try (final TypeResolutionSession resolutionSession =
        toolingFramework.createTypeResolutionSession(componentAst.getExtensionModel(), model.get())) {
      final InternalTypeResolutionSession internalResolutionSession = (InternalTypeResolutionSession) resolutionSession;
      Optional<ConfigurationHandler> handler = getConfigurationHandler(parameterization);
      final TypeOverrideKey typeOverrideKey = resolutionSession.createTypeOverrideKey(componentAst);
      final MetadataResult<ComponentMetadataTypesDescriptor> result =
          internalResolutionSession.resolveComponentTypes(parameterization, handler, resolutionContext, typeOverrideKey);
      if (!result.isSuccess() && handler.isPresent()) {
        final MetadataResult<ComponentMetadataTypesDescriptor> resultWithoutConfigHandler =
            internalResolutionSession.resolveComponentTypes(parameterization, Optional.empty(), resolutionContext,
                                                            typeOverrideKey);
        if (resultWithoutConfigHandler.isSuccess()) {
          return resultWithoutConfigHandler;
        }
      }
      return result;
    } catch (Exception e) {
      return MetadataResult.failure(MetadataFailure.Builder.newFailure(e).onComponent());
    }
  }

  /**
   * Builds an operation model typed with the resolved input, output and attribute types and stores
   * it by location, so getUpdatedModels reports the typed model.
   */
  private OperationModel getAndUpdateTypedOperationModel(final ComponentLocation location,
                                                         final OperationModel operationModel,
                                                         final ComponentMetadataTypesDescriptor componentMetadataTypesDescriptor) {
    OperationModel typedOperationModel = getTypedOperationModel(operationModel,
                                                                componentMetadataTypesDescriptor.getInputMetadata(),
                                                                componentMetadataTypesDescriptor.getOutputMetadata(),
                                                                componentMetadataTypesDescriptor.getOutputAttributesMetadata());
    this.status.saveUpdatedModel(location, typedOperationModel);
    return typedOperationModel;
  }

  /**
   * Same as the operation case, for sources.
   */
  private SourceModel getAndUpdateTypedSourceModel(final ComponentLocation location,
                                                   final SourceModel sourceModel,
                                                   final ComponentMetadataTypesDescriptor componentMetadataTypesDescriptor) {
    SourceModel typedSourceModel = getTypedSourceModel(sourceModel,
                                                       componentMetadataTypesDescriptor.getInputMetadata(),
                                                       componentMetadataTypesDescriptor.getOutputMetadata(),
                                                       componentMetadataTypesDescriptor.getOutputAttributesMetadata());
    this.status.saveUpdatedModel(location, typedSourceModel);
    return typedSourceModel;
  }

  /**
   * The chain input becomes the current message and the state is saved with it. Only the first
   * child, the scope's inner chain, gets the input recorded.
   */
  private void handleScopeInputChainMetadata(final ChainExecutionPathTree scope,
                                             final MessageMetadataType inputChainMetadata) {
    inputChainMetadata.getPayloadType().ifPresent(status::setPayload);
    inputChainMetadata.getAttributesType().ifPresent(status::setAttributes);
    status.saveCurrentState();
    scope.children().stream().findFirst()
        .ifPresent(innerChain -> status.saveChainInputsMetadata(innerChain.getComponentAst(), inputChainMetadata));
  }

  /**
   * Inputs are matched to routes by route name; a route whose name is missing from the map, or
   * that has no route model, gets no recorded input.
   */
  private void handleRouteInputChainMetadata(final ChainExecutionPathTree router,
                                             final Map<String, MessageMetadataType> inputChainMetadata) {
    for (ChainExecutionPathTree route : router.children()) {
      getRouteName(route)
          .map(inputChainMetadata::get)
          .ifPresent(routeInput -> status.saveChainInputsMetadata(route.getComponentAst(), routeInput));
    }
  }

  /**
   * Without a target value expression the original output is returned unchanged. Otherwise the
   * expression is typed with the operation's output bound as payload and the given attributes,
   * with the current variables and error. On failure the failure is recorded on the component and
   * null is returned.
   */
  private MetadataType targetValue(ChainExecutionPathTree operation, MetadataType originalOutput,
                                   MetadataType attributes) {
    Optional<String> targetValueExpression = CoreUtils.getTargetValueParameterValue(operation.getComponentAst());
    if (!targetValueExpression.isPresent()) {
      return originalOutput;
    }

    TypeBindings bindings =
        ExpressionUtils.getBindings(originalOutput, attributes, status.getCurrentVariables(),
                                    status.getErrorBindingType());
    ExpressionsTypeResolver expressionsTypeResolver = new ExpressionsTypeResolver(expressionLanguageMetadataService, bindings);
    MetadataType output = expressionsTypeResolver.getOutputType(targetValueExpression.get());
    Optional<MetadataFailure> failure = expressionsTypeResolver.getFailure();
    if (failure.isPresent()) {
      onFailure(operation.getComponentAst()).accept(failure.get());
      return null;
    }
    return output;
  }

  /**
   * A null output changes nothing. With a target the variable receives the value and the binding
   * is recorded; a component with children also counts as changing the payload. Without a target
   * the payload is replaced.
   */
  private void setOutputToCorrectVariable(ChainExecutionPathTree operation, MetadataType output) {
    if (output == null) {
      return;
    }

    final Optional<String> targetVariable = CoreUtils.getTargetParameterValue(operation.getComponentAst());
    ComponentLocation operationLocation = operation.getComponentAst().getLocation();
    if (targetVariable.isPresent()) {
      status.addVariable(targetVariable.get(), output);
      status.setModifiesBinding(operationLocation, targetVariable.get());
      if (!operation.getComponentAst().directChildren().isEmpty()) {
        setModifiesPayload(operationLocation);
      }
    } else {
      status.setPayload(output);
      setModifiesPayload(operationLocation);
    }
  }

  /**
   * Handles core components that need special treatment, such as the logger, transforms and variable operations
   */
  private void resolveSpecialCases(ChainExecutionPathTree operation) {
    this.status.saveInputsMetadata(operation.getComponentAst());
    this.status.getErrorBindingType().ifPresent(et -> status.saveErrorType(operation.getComponentAst(), et));
    ComponentIdentifier identifier = operation.getComponentAst().getIdentifier();
    ComponentLocation location = operation.getComponentAst().getLocation();
    // The logger keeps the message as it is, so its output is the current state.
    if (identifier.equals(LOGGER_IDENTIFIER)) {
      setOutputFromCurrentState(operation.getComponentAst());
    } else {
      // The handler reports each change through these callbacks, which also record which binding
      // the component changed, and calls the output callback to save the resulting state.
      coreTransformersHandler.handle(operation.getComponentAst(), getCurrentBindings(),
                                     onPayloadTypeSet(location),
                                     onAttributesTypeSet(location),
                                     onVariableTypeSet(location),
                                     status::removeVariable,
                                     () -> setOutputFromCurrentState(operation.getComponentAst()),
                                     this.onFailure(operation.getComponentAst()));
    }
  }

  /**
   * Each callback pairs the type change with the record of the modified binding, so
   * modifiesBinding stays in step with the types.
   */
  private Consumer<MetadataType> onPayloadTypeSet(ComponentLocation location) {
    return type -> {
      this.status.setPayload(type);
      setModifiesPayload(location);
    };
  }

  private Consumer<MetadataType> onAttributesTypeSet(ComponentLocation location) {
    return type -> {
      this.status.setAttributes(type);
      setModifiesAttributes(location);
    };
  }

  private BiConsumer<String, MetadataType> onVariableTypeSet(ComponentLocation location) {
    return (varName, varType) -> {
      this.status.addVariable(varName, varType);
      this.status.setModifiesBinding(location, varName);
    };
  }

  /**
   * Used by components that do not change the message: their output is the current payload and
   * attributes.
   */
  private void setOutputFromCurrentState(ComponentAst componentAst) {
    setSpecialCasesOutputs(componentAst, status.getCurrentPayload(), status.getCurrentAttributes());
  }

  private Consumer<MetadataFailure> onFailure(final ComponentAst component) {
    return failure -> this.status.saveOutputsFailure(component, failure);
  }

  /**
   * Saves the given payload and attributes as the component's output. Without an OperationModel a
   * bare output model is built from them; otherwise the component is resolved first, and the given
   * types override its resolved output. A resolution failure saves failures and no output.
   */
  private void setSpecialCasesOutputs(ComponentAst operationAst, MetadataType payloadType,
                                      MetadataType attributesType) {
    if (!operationAst.getModel(OperationModel.class).isPresent()) {
      status.saveOutputsMetadata(operationAst,
                                 ModelsUtils.hasOutputModel(new ImmutableOutputModel("", payloadType, false, Collections.emptySet()),
                                                            new ImmutableOutputModel("", attributesType, false,
                                                                                     Collections.emptySet())));
      return;
    }
    OperationModel specialCaseModel = operationAst.getModel(OperationModel.class).get();
    ComponentLocation location = operationAst.getLocation();

    MetadataResult<ComponentMetadataTypesDescriptor> result =
        resolveComponentTypes(operationAst, NullTypeResolutionPropagationContext.getInstance());
    if (!result.isSuccess()) {
      this.status.saveOutputsFailure(operationAst, result.getFailures());
      return;
    }

    // A null attributes type becomes an empty Optional here, and getOverriddenHasOutputModel
    // handles it.
    OperationModel updatedModel = getAndUpdateTypedOperationModel(location, specialCaseModel, result.get());
    status.saveOutputsMetadata(operationAst,
                               ModelsUtils.getOverriddenHasOutputModel(updatedModel,
                                                                       Optional.ofNullable(payloadType),
                                                                       Optional.ofNullable(attributesType)));
  }

  /**
   * Built on each call from the current state, so bindings taken before a change do not reflect
   * it.
   */
  private TypeBindings getCurrentBindings() {
    return ExpressionUtils.getBindings(status.getCurrentPayload(), status.getCurrentAttributes(),
                                       status.getCurrentVariables(), status.getErrorBindingType());
  }

  /**
   * Saves input variables before entering the composable. For foreach, the counter variable is
   * added as a number and the root message variable as the full incoming message type, with both
   * names read from the "General" group.
   */
  private void variablesPreComposable(final ChainExecutionPathTree operation) {
    final ComponentAst componentAst = operation.getComponentAst();
    final ComponentIdentifier identifier = componentAst.getIdentifier();
    this.status.saveInputVariables(componentAst);

    if (identifier.equals(FOREACH_IDENTIFIER)) {
      final Map<String, MetadataType> addedVariables = new HashMap<>();
      addedVariables.put(componentAst.getParameter("General", "counterVariableName")
                             .getValue().getRight().toString(),
                         new BaseTypeBuilder(JAVA).numberType().build());
      addedVariables.put(componentAst.getParameter("General", "rootMessageVariableName")
                             .getValue().getRight().toString(),
                         this.status.getFullMessageType());
      this.status.addVariablesPreComposable(addedVariables);
    }
  }

  /**
   * Merges chain variables back only when the component passes variables through and has no
   * target. The foreach variables added in variablesPreComposable are then removed, and output
   * variables are saved after both steps.
   */
  private void variablesPostComposable(final ChainExecutionPathTree operation) {
    ComponentIdentifier identifier = operation.getComponentAst().getIdentifier();
    if (isVariablesPassThrough(operation) && !CoreUtils.getTargetParameterValue(operation.getComponentAst()).isPresent()) {
      combineVariablesFromChains(identifier, getChainVariables(operation));
    }
    if (identifier.equals(FOREACH_IDENTIFIER)) {
      this.status.removeVariable(operation.getComponentAst().getParameter("General", "counterVariableName")
          .getValue().getRight().toString());
      this.status.removeVariable(operation.getComponentAst().getParameter("General", "rootMessageVariableName")
          .getValue().getRight().toString());
    }
    status.saveOutputVariables(operation.getComponentAst());
  }

  /**
   * Scatter-gather merges variable types with combineScatterGather and cache marks every chain as
   * running once; the other composables use the default merge.
   */
  private void combineVariablesFromChains(ComponentIdentifier identifier,
                                          List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainsVariables) {

    if (SCATTER_GATHER_IDENTIFIER.equals(identifier)) {
      this.status.combineVariables(chainsVariables, this::combineScatterGather);
    } else if (CACHE_IDENTIFIER.equals(identifier)) {
      this.status.combineVariables(withOverriddenExecutionOccurrence(chainsVariables, ONCE));
    } else {
      this.status.combineVariables(chainsVariables);
    }
  }

  /**
   * Keeps each chain's variables and replaces only its execution occurrence.
   */
  private List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> withOverriddenExecutionOccurrence(List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainsVariables,
                                                                                                            ChainExecutionOccurrence executionOccurrenceOverride) {
    return chainsVariables.stream()
        .map(pair -> new Pair<>(pair.getFirst(), executionOccurrenceOverride))
        .collect(Collectors.toList());
  }

  /**
   * Merges two types of one variable from scatter-gather routes. String and String give
   * Array<String>; String and Number give Array<Any>; Array<String> and Number give Array<Any>.
   * When the earlier type is already an array of the current type, such as Array<String> and
   * String, null is returned.
   */
  private MetadataType combineScatterGather(MetadataType prevType, MetadataType curType) {
    if (prevType.equals(curType)) {
      return new BaseTypeBuilder(JAVA).arrayType().of(curType).build();
    } else {
      if (prevType instanceof ArrayType) {
        ArrayType arrType = (ArrayType) prevType;
        if (!arrType.getType().equals(curType)) {
          return new BaseTypeBuilder(JAVA).arrayType().of(ANY_TYPE).build();
        }
      } else {
        return new BaseTypeBuilder(JAVA).arrayType().of(ANY_TYPE).build();
      }
    }
    return null;
  }

  /**
   * Collects the output variables of each child chain with its execution occurrence; chains with
   * no recorded output variables are skipped.
   */
  private List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> getChainVariables(ChainExecutionPathTree composable) {
    List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainVariables = new ArrayList<>();
    for (ChainExecutionPathTree child : composable.children()) {
      ComponentAst chainComponent = child.getComponentAst();
      // The occurrence is read from the first nested component of the chain's ComposableModel,
      // cast to NestedChainModel; chains without a ComposableModel count as UNKNOWN.
      ChainExecutionOccurrence chainExecutionOccurrence = chainComponent.getModel(ComposableModel.class)
          .map(cm -> ((NestedChainModel) cm.getNestedComponents().get(0)).getChainExecutionOccurrence())
          .orElse(ChainExecutionOccurrence.UNKNOWN);
      Map<String, MetadataType> vars = this.status.getChainOutputVariables(chainComponent.getLocation());
      if (vars != null) {
        chainVariables.add(new Pair<>(vars, chainExecutionOccurrence));
      }
    }
    return chainVariables;
  }

  /**
   * For core components, async, parallel-foreach and anything in the batch namespace do not pass
   * variables out; others do. For non-core components, variables pass through unless the output is
   * void.
   */
  private boolean isVariablesPassThrough(ChainExecutionPathTree operation) {
    final ComponentIdentifier identifier = operation.getComponentAst().getIdentifier();

    if (belongsToMule(identifier)) {
      return !ASYNC_IDENTIFIER.equals(identifier)
          && !PARALLEL_FOREACH_IDENTIFIER.equals(identifier)
          && !"batch".equals(identifier.getNamespace());
    }
    return !isVoidOutput(operation.getComponentAst());
  }

  /**
   * The state is saved before any batch change, so a later revert returns to the message that
   * arrived at the scope.
   */
  private boolean messagePreVisitChain(ChainExecutionPathTree operation) {
    this.status.saveCurrentState();
    return batchSpecialHandling(operation);
  }

  /**
   * Batch job: the payload becomes the element type of the current payload, attributes become void
   * and the state is saved again; a non-collection payload stops resolution of the scope. Batch
   * on-complete: the payload becomes the batch result type, the state is saved, and false skips
   * resolving the scope itself. Any other scope returns true.
   */
  private boolean batchSpecialHandling(ChainExecutionPathTree operation) {
    ComponentIdentifier identifier = operation.getComponentAst().getIdentifier();
    // batch jobs and their on-complete phase have a different propagation, so it must be done manually
    if (identifier.equals(BATCH_JOB_IDENTIFIER)) {
      MetadataType innerType = resolveCollectionType("payload", operation.getComponentAst());
      if (innerType == null) {
        return false;
      }
      this.status.setPayload(innerType);
      this.status.setAttributes(VOID_TYPE);
      this.status.saveCurrentState();
    } else if (identifier.equals(BATCH_ON_COMPLETE_IDENTIFIER)) {
      this.status.setPayload(CoreUtils.batchResultInput());
      this.status.saveCurrentState();
      return false;
    }
    return true;
  }

  /**
   * Types the expression against the current bindings and returns its element type, so a payload
   * of Array<Number> gives Number. A failed expression or a non-array type records an output
   * failure on the component and returns null.
   */
  private MetadataType resolveCollectionType(String expression, ComponentAst operationAst) {
    ExpressionsTypeResolver expressionsTypeResolver =
        new ExpressionsTypeResolver(expressionLanguageMetadataService, getCurrentBindings());
    MetadataType arrayType = expressionsTypeResolver.getOutputType(expression);
    if (expressionsTypeResolver.getFailure().isPresent() || !(arrayType instanceof ArrayType)) {
      this.status.saveOutputsFailure(operationAst,
                                     MetadataFailure.Builder.newFailure()
                                         .withMessage(format("Collection Expression (%s) at location %s does not resolve to a collection",
                                                             expression,
                                                             operationAst.getLocation().getLocation()))
                                         .withFailureCode(NO_DYNAMIC_METADATA_AVAILABLE)
                                         .onComponent());
      return null;
    }
    return ((ArrayType) arrayType).getType();
  }

  /**
   * Closes a walked chain: chain outputs and variables are saved unless the chain was interrupted.
   * A successful output recorded at the chain's location becomes the current message; otherwise
   * the last saved state is restored, which is why callers save a state before calling this. The
   * chain is always exited.
   */
  private void innerChainFinished(ChainExecutionPathTree innerChain) {
    ComponentAst chainAst = innerChain.getComponentAst();
    ComponentLocation chainLocation = chainAst.getLocation();
    if (!status.isInterruptedChain(chainLocation)) {
      this.status.saveChainOutputsMetadata(chainAst);
      this.status.saveChainOutputVariables(chainAst);
    }
    MetadataResult<HasOutputModel> output = this.status.getOutputMetadata(chainLocation);
    if (output != null && output.isSuccess()) {
      this.status.setPayload(output.get().getOutput().getType());
      this.status.setAttributes(output.get().getOutputAttributes().getType());
    } else {
      this.status.revertCurrentState();
    }
    LOGGER.debug("Progagation through router chain '{}' complete", innerChain.getComponentAst());
    status.exitChain();
  }

  private void setModifiesMessage(ComponentLocation location) {
    setModifiesPayload(location);
    setModifiesAttributes(location);
  }

  private void setModifiesPayload(ComponentLocation location) {
    status.setModifiesBinding(location, "payload");
  }

  private void setModifiesAttributes(ComponentLocation location) {
    status.setModifiesBinding(location, "attributes");
  }

  /**
   * Answers from the bindings recorded by the set-modifies calls during the traversal, such as
   * "payload", "attributes", "error" or a variable name.
   */
  public boolean modifiesBinding(ComponentLocation location, String binding) {
    return status.modifiesBinding(location, binding);
  }

  public Map<ComponentLocation, List<MetadataFailure>> getInputFailures() {
    return status.getInputFailures();
  }

  /**
   * Package-private; gives the typed models stored by the getAndUpdateTyped methods.
   */
  Map<ComponentLocation, ConnectableComponentModel> getUpdatedModels() {
    return status.getUpdatedModels();
  }

  public boolean wasSuccessfulPropagation() {
    return status.wasSuccessfulPropagation();
  }

  /**
   * Returns false, so requiresPropagation never limits propagation to containers of the target.
   */
  private boolean isMinimizedPropagation() {
    return false;
  }

  /**
   * Reports the chains recorded by chainInterruptedWithError.
   */
  public Set<ComponentLocation> getInterruptedChains() {
    return this.status.getInterruptedChains();
  }
}
