/*
 * Builds a type propagation result for one component tree from the per-location metadata that a
 * TypePropagationCFGVisitor has already computed. The static resolve makes a fresh
 * TypePropagationResolver, which walks the tree depth first. For each operation, route or source
 * it records input and output payload, attributes, variables and error type, plus a metadata
 * descriptor. Flow-refs and referenced error handlers are walked in place, each top-level element
 * once. A shared map of the last known type per binding name decides whether a field keeps its
 * earlier declaration location or gets a new one.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationRequest;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationResult;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedChainComponent;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedEventField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.framework.internal.tooling.type.propagation.DefaultTypePropagationResult;
import org.mule.framework.internal.tooling.type.propagation.DefaultTypedChainComponent;
import org.mule.framework.internal.tooling.type.propagation.TypedEventFieldBuilder;
import org.mule.framework.internal.tooling.type.propagation.cfg.TypePropagationCFGVisitor;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.metadata.message.api.MuleEventMetadataType;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.descriptor.InputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.OutputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ParameterMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.TypeMetadataDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;

public class TypePropagationResolverUtils {

  private TypePropagationResolverUtils() {}

  /**
   * Each call uses its own resolver, so the binding history, the visited top-level names and the
   * result map start empty every time and are never shared between requests.
   */
  public static TypePropagationResult resolve(ArtifactAst app, ComponentAst ast, TypePropagationRequest request,
                                              TypePropagationCFGVisitor visitor,
                                              Map<ComponentLocation, ConnectableComponentModel> updatedModels,
                                              Optional<MuleEventMetadataType> apiKitOutput,
                                              ExpressionLanguageMetadataService expressionLanguageMetadataService) {
    TypePropagationResolver resolver =
        new TypePropagationResolver(app, visitor, updatedModels, expressionLanguageMetadataService, request, apiKitOutput);
    return resolver.resolve(ast);
  }

  /**
   * The updated model for the location, when present, is used for both inputs and outputs in place
   * of the AST's own models. The ConnectableComponentModel type argument to withFallback proves
   * that it is both a HasOutputModel and a ParameterizedModel. Empty is returned only when neither
   * source is present.
   */
  private static Optional<ComponentMetadataTypesDescriptor> getMetadataDescriptor(ComponentAst componentAst,
                                                                                  Optional<ConnectableComponentModel> updatedModel) {
    if (!updatedModel.isPresent()
        && !componentAst.getModel(HasOutputModel.class).isPresent()
        && !componentAst.getModel(ParameterizedModel.class).isPresent()) {
      return Optional.empty();
    }
    // keepNonDynamicMetadata(true) is set so that types not marked dynamic are kept in the
    // descriptor as well.
    ComponentMetadataTypesDescriptor.ComponentMetadataTypesDescriptorBuilder builder =
        ComponentMetadataTypesDescriptor.builder().keepNonDynamicMetadata(true);
    InputMetadataDescriptor.InputMetadataDescriptorBuilder inputBuilder = InputMetadataDescriptor.builder();
    OutputMetadataDescriptor.OutputMetadataDescriptorBuilder outputBuilder = OutputMetadataDescriptor.builder();

    withFallback(updatedModel, () -> componentAst.getModel(HasOutputModel.class))
        .ifPresent(outputModel -> {
          withOutputModel(outputBuilder, outputModel);
          builder.withOutputMetadataDescriptor(outputBuilder.build());
        });

    withFallback(updatedModel, () -> componentAst.getModel(ParameterizedModel.class))
        .ifPresent(model -> {
          withParameterizedModel(inputBuilder, model);
          builder.withInputMetadataDescriptor(inputBuilder.build());
        });

    return Optional.of(builder.build());
  }

  private static TypeMetadataDescriptor typeDescriptorFromOutput(OutputModel outputModel) {
    return TypeMetadataDescriptor.builder()
        .withType(outputModel.getType())
        .dynamic(outputModel.hasDynamicType()).build();
  }

  private static <I extends O, O> Optional<O> withFallback(Optional<I> original, Supplier<Optional<O>> fallback) {
    if (original.isPresent()) {
      return (Optional<O>) original;
    }
    return fallback.get();
  }

  /**
   * Both the return and the attributes descriptors copy the model's type and its dynamic flag
   * through typeDescriptorFromOutput.
   */
  private static void withOutputModel(OutputMetadataDescriptor.OutputMetadataDescriptorBuilder outputBuilder,
                                      HasOutputModel componentWithOutputModel) {
    outputBuilder.withReturnType(typeDescriptorFromOutput(componentWithOutputModel.getOutput()));
    outputBuilder.withAttributesType(typeDescriptorFromOutput(componentWithOutputModel.getOutputAttributes()));
  }

  private static void withParameterizedModel(InputMetadataDescriptor.InputMetadataDescriptorBuilder inputBuilder,
                                             ParameterizedModel componentWithParameters) {
    // Every parameter of the model becomes one input parameter descriptor, keyed by its name.
    componentWithParameters.getAllParameterModels().forEach(pm -> generateParameterDescriptor(pm, inputBuilder));
  }

  private static void generateParameterDescriptor(ParameterModel pm,
                                                  InputMetadataDescriptor.InputMetadataDescriptorBuilder inputBuilder) {
    ParameterMetadataDescriptor parameterMetadataDescriptor = ParameterMetadataDescriptor
        .builder(pm.getName())
        .withType(pm.getType())
        .dynamic(pm.hasDynamicType())
        .build();
    inputBuilder.withParameter(pm.getName(), parameterMetadataDescriptor);
  }

  private static class TypePropagationResolver {

    /**
     * Keyed by binding name: "payload", "attributes", "error" and each variable name share this
     * one map. It holds the builder of the latest type seen for that binding anywhere in the walk,
     * flow-refs included.
     */
    private final Map<String, TypedEventFieldBuilder> calculated = new HashMap<>();
    /**
     * Filled as components are finished. A component's children are added before the component
     * itself, and the walked root is added last.
     */
    private final Map<ComponentLocation, TypedChainComponent> result = new HashMap<>();
    /**
     * Root container names already walked. It is checked before a flow or error handler is
     * entered, so recursive or repeated references end instead of looping.
     */
    private final Set<String> analyzedTopLevelComponents = new HashSet<>();

    private final ArtifactAst app;
    private final TypePropagationCFGVisitor visitor;
    private final Map<ComponentLocation, ConnectableComponentModel> updatedModels;
    private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
    private final TypePropagationRequest request;

    // created to be able to reconstruct the path of the components
    private ComponentLocation previous;
    /**
     * Root container name mapped to the latest component in that flow that is outside an error
     * handler. It is read to find where a flow's output was produced.
     */
    private final Map<String, ComponentLocation> lastNonErrorHandlerOperationPerFlow = new HashMap<>();

    private final Optional<MuleEventMetadataType> apikitOutput;

    private TypePropagationResolver(ArtifactAst application, TypePropagationCFGVisitor visitor,
                                    Map<ComponentLocation, ConnectableComponentModel> updatedModels,
                                    ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                    TypePropagationRequest request,
                                    Optional<MuleEventMetadataType> apikitOutput) {
      this.app = application;
      this.visitor = visitor;
      this.updatedModels = updatedModels;
      this.expressionLanguageMetadataService = expressionLanguageMetadataService;
      this.request = request;
      this.apikitOutput = apikitOutput;
    }

    /**
     * allMatch stops at the first child that fails, so later children get no entry. The flow's own
     * entry is only written when every child succeeded and the visitor reports success. Otherwise
     * the failure result carries the partial map and the collected errors.
     */
    private TypePropagationResult resolve(ComponentAst ast) {
      ComponentLocation componentLocation = ast.getLocation();
      // The root is registered first, so a flow-ref pointing back at this flow does not walk it
      // again.
      analyzedTopLevelComponents.add(componentLocation.getRootContainerName());
      previous = ast.getLocation();
      if (ast.directChildrenStream().allMatch(this::loadResultFromAst) && visitor.wasSuccessfulPropagation()) {
        // May be null when the flow has no component outside an error handler. The output fields
        // are then declared without a location.
        ComponentLocation lastNonErrorHandlerOperation = lastNonErrorHandlerOperationPerFlow.get(componentLocation.getRootContainerName());
        // The predicate always returns false, so the flow output only gets a new declaration
        // location when its type differs from the last one recorded.
        TypedEventField flowsOutput =
            buildTypedEventField("payload", visitor.getLastMetadataType(), lastNonErrorHandlerOperation, old -> false);
        TypedEventField flowsOutputAttr =
            buildTypedEventField("attributes", visitor.getLastAttributesType(), lastNonErrorHandlerOperation, old -> false);
        result.put(componentLocation, new DefaultTypedChainComponent(componentLocation,
                                                                     Optional.empty(),
                                                                     Optional.empty(),
                                                                     flowsOutput,
                                                                     Optional.empty(),
                                                                     flowsOutputAttr,
                                                                     Collections.emptyMap(),
                                                                     getOutputVariables(componentLocation,
                                                                                        visitor.getLastVariables()),
                                                                     Optional.empty()));
        return DefaultTypePropagationResult.success(app, componentLocation, result, visitor.getInterruptedChains(),
                                                    visitor.getInputFailures(), apikitOutput, expressionLanguageMetadataService);
      }
      return DefaultTypePropagationResult.failure(app, componentLocation, retrieveErrors(ast), result,
                                                  visitor.getInterruptedChains(), visitor.getInputFailures(),
                                                  expressionLanguageMetadataService);
    }

    /**
     * Returns false only when a referenced flow or error handler fails to load. A component with a
     * failed metadata result still gets an entry and returns true.
     */
    private boolean loadResultFromAst(ComponentAst ast) {
      if (!isComponentWithPropagationResult(ast)) {
        // Error handlers have no result of their own. The handler they reference is walked first,
        // then their own children.
        if (CoreUtils.isErrorHandler(ast)) {
          // analyze the error handler referenced by this one
          if (!CoreUtils.retrieveReferencedErrorHandlerName(ast).map(analyzeTopLevelElement(this::loadResultFromAst)).orElse(true)) {
            return false;
          }
        }
        return ast.directChildrenStream().allMatch(this::loadResultFromAst);
      }
      ComponentLocation componentLocation = ast.getLocation();
      MetadataResult<MessageMetadataType> componentResult = visitor.getResult(ast.getLocation());

      // A source that the visitor did not type is skipped, and previous is left unchanged.
      if (ast.getModel(SourceModel.class).isPresent() && componentResult == null) {
        return true;
      }

      // Inputs are resolved against previous before it moves. An input binding whose type is
      // unchanged can then be attributed to the component that ran before this one.
      Optional<TypedEventField> inputPayload = getInputPayloadField(componentLocation, previous);
      Optional<TypedEventField> inputAttributes = getInputAttributesField(componentLocation, previous);
      Map<String, TypedEventField> inputVars = getInputVariables(previous, visitor.getInputVariables(ast.getLocation()));
      previous = ast.getLocation();
      if (CoreUtils.isFlowRef(ast)) {
        Optional<String> flowRefName = CoreUtils.retrieveFlowRefName(ast);
        // The referenced flow's children are walked here, in place, unless that flow was already
        // analyzed. Its components then run through the same binding history as the caller.
        boolean flowRefOk = flowRefName.map(analyzeTopLevelElement(this::loadResultFromAst)).orElse(true);
        // After the walk, previous points at the referenced flow's last component outside an error
        // handler. If that flow recorded none, previous is whatever the walk left it at. The next
        // component's inputs are then attributed to that location.
        previous = flowRefName.map(lastNonErrorHandlerOperationPerFlow::get).orElse(previous);
        if (!flowRefOk) {
          return false;
        }
      }

      // Children are visited only for routes or for components whose result succeeded. forEach
      // ignores their return values, so a failing nested flow-ref does not fail this component.
      if (ast.getComponentType().equals(TypedComponentIdentifier.ComponentType.ROUTE)
          || (componentResult != null && componentResult.isSuccess())) {
        ast.directChildrenStream().forEach(this::loadResultFromAst);
      }

      // getOrDefault with null plus ofNullable turns a missing updated model into an empty
      // Optional.
      result.put(componentLocation,
                 new DefaultTypedChainComponent(componentLocation,
                                                getMetadataDescriptor(ast,
                                                                      Optional
                                                                          .ofNullable(updatedModels.getOrDefault(componentLocation,
                                                                                                                 null))),
                                                inputPayload,
                                                getPayloadField(componentLocation),
                                                inputAttributes,
                                                getAttributesField(componentLocation),
                                                inputVars,
                                                getOutputVariables(componentLocation,
                                                                   visitor.getOutputVariables(componentLocation)),
                                                getErrorType(componentLocation)));
      // Only components outside error handlers update the per-flow last location. The flow output
      // and flow-ref attribution then point at the normal path.
      if (!CoreUtils.isOperationWithinErrorHandler(componentLocation)) {
        // messages in error handlers can be reflected in any point of the flow, do not apply its modifications
        // to the given flow
        lastNonErrorHandlerOperationPerFlow.put(componentLocation.getRootContainerName(), componentLocation);
      }
      if (CoreUtils.isFlowRef(ast) && !CoreUtils.getTargetParameterValue(ast).isPresent()) {
        // a flow-ref without target sets the payload with the output of the referenced flow
        calculated.get("payload").withValueSetIn(previous);
      }
      return true;
    }

    private List<I18nMessage> retrieveErrors(ComponentAst ast) {
      // Only components that have a non-null, unsuccessful result contribute. Each failure becomes
      // one static message built from its toString, so one component can add several messages.
      return ast.recursiveStream()
          .filter(this::isComponentWithPropagationResult)
          .filter(componentAst -> visitor.getResult(componentAst.getLocation()) != null)
          .filter(componentAst -> !visitor.getResult(componentAst.getLocation()).isSuccess())
          .flatMap(componentAst -> visitor.getResult(componentAst.getLocation()).getFailures().stream())
          .map(metadataFailure -> I18nMessageFactory.createStaticMessage(metadataFailure.toString()))
          .collect(Collectors.toList());
    }

    private boolean isComponentWithPropagationResult(ComponentAst ast) {
      // Sources count only when the request has no initial metadata type override. With an
      // override, a source is treated like a container and only its children are visited.
      return ast.getModel(OperationModel.class).isPresent()
          || ast.getComponentType().equals(TypedComponentIdentifier.ComponentType.ROUTE)
          || (ast.getModel(SourceModel.class).isPresent() && !request.getInitialMetadataTypeOverride().isPresent());
    }

    /**
     * Example with tracing on: op A outputs payload String, so a new builder is declared at A. Op
     * B also outputs String and the visitor says B modifies payload, so the same builder gets
     * value set in B. Op C outputs Number, so a new builder is declared at C and replaces the
     * entry.
     */
    private TypedEventField buildTypedEventField(String bindingName, MetadataType type, ComponentLocation location,
                                                 Predicate<ComponentLocation> setsBindingEvenIfSameType) {
      TypedEventFieldBuilder builder;
      // isType on the stored builder decides whether the binding is treated as unchanged. A
      // missing entry always creates a new builder.
      if (calculated.containsKey(bindingName) && calculated.get(bindingName).isType(type)) {
        // the type didn't change
        builder = calculated.get(bindingName);
        // The predicate receives the location where the value was last set, not where it was
        // declared. Without tracing, only the type is kept.
        if (request.traceMetadataDefinitionLocation() && setsBindingEvenIfSameType.test(builder.getLastSet())) {
          builder.withValueSetIn(location);
        }
      } else {
        builder = new TypedEventFieldBuilder();
        if (request.traceMetadataDefinitionLocation()) {
          builder.withDeclarationIn(location);
        }
        builder.withMetadataType(type);
        calculated.put(bindingName, builder);
      }
      return builder.build();
    }

    /**
     * True when the last setter was inside an error handler and the new location is not. That
     * moves the value-set point back onto the normal path.
     */
    private boolean wereInErrorHandlingButNotAnymore(ComponentLocation oldLocation, ComponentLocation newLocation) {
      return CoreUtils.isOperationWithinErrorHandler(oldLocation) && !CoreUtils.isOperationWithinErrorHandler(newLocation);
    }

    /**
     * Empty when the visitor has no input for the location or the input has no payload type. In
     * that case calculated is left untouched.
     */
    private Optional<TypedEventField> getInputPayloadField(ComponentLocation componentLocation, ComponentLocation modifier) {
      return visitor.getInput(componentLocation)
          .flatMap(MessageMetadataType::getPayloadType)
          .map(inputMetadata -> buildTypedEventField("payload", inputMetadata, modifier,
                                                     old -> wereInErrorHandlingButNotAnymore(old, modifier)));
    }

    /**
     * Same as the payload input, but for the attributes type under the "attributes" binding.
     */
    private Optional<TypedEventField> getInputAttributesField(ComponentLocation componentLocation, ComponentLocation modifier) {
      return visitor.getInput(componentLocation)
          .flatMap(MessageMetadataType::getAttributesType)
          .map(inputMetadata -> buildTypedEventField("attributes", inputMetadata, modifier,
                                                     old -> wereInErrorHandlingButNotAnymore(old, modifier)));
    }

    /**
     * A result whose get() is null, or a message without a payload type, gives null here rather
     * than an empty field. The value is passed directly into the chain component.
     */
    private TypedEventField getPayloadField(ComponentLocation componentLocation) {
      MetadataResult<MessageMetadataType> result = visitor.getResult(componentLocation);
      if (result != null && result.get() != null) {
        Optional<MetadataType> outputMetadata = result.get().getPayloadType();
        if (!outputMetadata.isPresent()) {
          return null;
        }
        // The value is marked as set at this component only if the visitor reports that it
        // modifies the payload. A component that passes the payload through keeps the earlier set
        // location.
        return buildTypedEventField("payload", outputMetadata.get(), componentLocation,
                                    old -> visitor.modifiesBinding(componentLocation, "payload"));
      } else {
        return null;
      }
    }

    /**
     * Mirrors getPayloadField for the attributes type, with the same null cases.
     */
    private TypedEventField getAttributesField(ComponentLocation componentLocation) {
      MetadataResult<MessageMetadataType> result = visitor.getResult(componentLocation);
      if (result != null && result.get() != null) {
        Optional<MetadataType> attrMetadata = result.get().getAttributesType();
        if (!attrMetadata.isPresent()) {
          return null;
        }
        return buildTypedEventField("attributes", attrMetadata.get(), componentLocation,
                                    old -> visitor.modifiesBinding(componentLocation, "attributes"));
      } else {
        return null;
      }
    }

    private Map<String, TypedEventField> getInputVariables(ComponentLocation componentLocation,
                                                           Map<String, MetadataType> varsMetadata) {
      return getVariables(componentLocation, false, varsMetadata);
    }

    private Map<String, TypedEventField> getOutputVariables(ComponentLocation componentLocation,
                                                            Map<String, MetadataType> varsMetadata) {
      return getVariables(componentLocation, true, varsMetadata);
    }

    /**
     * Each variable name is routed through the shared binding history, so a variable keeps its
     * declaration location while its type stays the same.
     */
    private Map<String, TypedEventField> getVariables(ComponentLocation componentLocation, boolean isOutput,
                                                      Map<String, MetadataType> varsMetadata) {
      Map<String, TypedEventField> vars = new HashMap<>();
      // For core pass-through routers, output variables are always considered as set by the router itself,
      // even if their type did not change
      boolean isCorePassThroughRouter = CoreUtils.isCorePassThroughRouter(componentLocation);
      // For input variables isOutput is false, so the predicate never holds and only a type change
      // records a new location. Output variables are marked as set here when the visitor reports
      // the name modified or the component is a core pass-through router.
      varsMetadata.forEach((name, type) -> vars.put(name,
                                                    buildTypedEventField(name, type, componentLocation,
                                                                         old -> isOutput && (visitor
                                                                             .modifiesBinding(componentLocation, name)
                                                                             || isCorePassThroughRouter))));
      return vars;
    }

    /**
     * Empty when the visitor reports no error type. Otherwise the type is tracked under the single
     * "error" binding, shared by all components.
     */
    private Optional<TypedEventField> getErrorType(ComponentLocation componentLocation) {
      return visitor.getErrorType(componentLocation)
          .map(errorType -> buildTypedEventField("error", errorType, componentLocation,
                                                 old -> visitor.modifiesBinding(componentLocation, "error")));
    }

    /**
     * The returned function marks the name as analyzed before walking it. A reference back to the
     * same element during the walk therefore returns true at once.
     */
    private Function<String, Boolean> analyzeTopLevelElement(Predicate<ComponentAst> onTopLevelComponentChild) {
      return topLevelElementName -> {
        if (analyzedTopLevelComponents.contains(topLevelElementName)) {
          return true;
        }
        analyzedTopLevelComponents.add(topLevelElementName);
        // The name is matched against each top-level component's location path; only the first
        // match is walked, with allMatch. An unknown name counts as success.
        return app.topLevelComponentsStream()
            .filter(comp -> comp.getLocation().getLocation().equals(topLevelElementName))
            .findFirst()
            .map(flow -> flow.directChildrenStream().allMatch(onTopLevelComponentChild))
            .orElse(true);
      };
    }

  }

}
