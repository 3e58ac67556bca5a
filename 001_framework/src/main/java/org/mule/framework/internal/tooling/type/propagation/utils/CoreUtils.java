/*
 * Collects identifiers of core Mule, EE, batch and MUnit components, plus small predicates that
 * type propagation uses to decide how to treat an AST component. Most checks compare a component's
 * identifier against these constants with equals. Others read specific parameters: "target" and
 * "targetValue" in the "Output" group, and "name" and "ref" in the "General" group. Some inspect
 * the extension model for void output or source callback groups, or compare the error-handler
 * parts of component locations. It also builds the object type describing a batch on-complete
 * result. The only shared state is a static set filled once when the class loads.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import static org.mule.runtime.api.component.ComponentIdentifier.builder;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ERROR_HANDLER;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.utils.MetadataTypeUtils;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.source.SourceCallbackModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;

public class CoreUtils {

  /**
   * These three namespaces are the ones belongsToMule accepts; the MUnit namespace used below is
   * not among them.
   */
  public static final String MULE_NAMESPACE = "mule";
  public static final String EE_NAMESPACE = "ee";
  public static final String BATCH_NAMESPACE = "batch";

  /**
   * Binding names checked by isOrBehavesLikeVoidOperationForBinding; only the payload and
   * attributes names get the void-or-target treatment there.
   */
  public static final String PAYLOAD_BINDING = "payload";
  public static final String ATTRIBUTES_BINDING = "attributes";
  public static final String VARIABLES_PRE_BINDING = "vars.";

  /**
   * Identifiers are compared with equals, so both name and namespace must match; for example
   * "set-payload" in any namespace other than "mule" is not this component.
   */
  public static final ComponentIdentifier SET_PAYLOAD_IDENTIFIER =
      builder().name("set-payload").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier SET_VARIABLE_IDENTIFIER =
      builder().name("set-variable").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier REMOVE_VARIABLE_IDENTIFIER =
      builder().name("remove-variable").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier EE_TRANSFORM_IDENTIFIER = builder().name("transform").namespace(EE_NAMESPACE).build();
  public static final ComponentIdentifier CACHE_IDENTIFIER = builder().name("cache").namespace(EE_NAMESPACE).build();
  public static final ComponentIdentifier TRY_IDENTIFIER = builder().name("try").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier UNTIL_SUCCESSFUL_IDENTIFIER =
      builder().name("until-successful").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier LOGGER_IDENTIFIER = builder().name("logger").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier FLOW_REF_IDENTIFIER = builder().name("flow-ref").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier FOREACH_IDENTIFIER = builder().name("foreach").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier PARALLEL_FOREACH_IDENTIFIER =
      builder().name("parallel-foreach").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier SCATTER_GATHER_IDENTIFIER =
      builder().name("scatter-gather").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier CHOICE_IDENTIFIER = builder().name("choice").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier FIRST_SUCCESSFUL_IDENTIFIER =
      builder().name("first-successful").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier ROUND_ROBIN_IDENTIFIER = builder().name("round-robin").namespace(MULE_NAMESPACE).build();
  public static final ComponentIdentifier ASYNC_IDENTIFIER = builder().name("async").namespace(MULE_NAMESPACE).build();

  public static final ComponentIdentifier BATCH_JOB_IDENTIFIER = builder().name("job").namespace(BATCH_NAMESPACE).build();
  public static final ComponentIdentifier BATCH_ON_COMPLETE_IDENTIFIER =
      builder().name("on-complete").namespace(BATCH_NAMESPACE).build();

  /**
   * Included in the special-handling set, but belongsToMule returns false for it because its
   * namespace is "munit".
   */
  public static final ComponentIdentifier MUNIT_SET_EVENT_IDENTIFIER = builder().name("set-event").namespace("munit").build();


  /**
   * Filled once by the static block below with seven identifiers; cache, try, choice and the other
   * scopes and routers are not members.
   */
  private static final Set<ComponentIdentifier> SPECIAL_HANDLING = new HashSet<>();

  static {
    SPECIAL_HANDLING.add(SET_VARIABLE_IDENTIFIER);
    SPECIAL_HANDLING.add(REMOVE_VARIABLE_IDENTIFIER);
    SPECIAL_HANDLING.add(SET_PAYLOAD_IDENTIFIER);
    SPECIAL_HANDLING.add(EE_TRANSFORM_IDENTIFIER);
    SPECIAL_HANDLING.add(LOGGER_IDENTIFIER);
    SPECIAL_HANDLING.add(FOREACH_IDENTIFIER);
    SPECIAL_HANDLING.add(MUNIT_SET_EVENT_IDENTIFIER);
  }

  private CoreUtils() {}

  /**
   * Example: set-payload or munit:set-event gives true, flow-ref or choice gives false.
   */
  public static boolean requiresSpecialHandling(ComponentIdentifier identifier) {
    return SPECIAL_HANDLING.contains(identifier);
  }

  /**
   * Only the namespace is consulted: "ee:transform" and "batch:job" give true, while
   * "munit:set-event" and "apikit:config" give false.
   */
  public static boolean belongsToMule(ComponentIdentifier identifier) {
    String namespace = identifier.getNamespace();
    return MULE_NAMESPACE.equals(namespace) || EE_NAMESPACE.equals(namespace) || BATCH_NAMESPACE.equals(namespace);
  }

  /**
   * Builds a new JAVA-format object type on every call with ten required fields: six numbers, one
   * string and three booleans. It also has three optional exception fields typed as any.
   */
  public static MetadataType batchResultInput() {
    final ObjectTypeBuilder builder = new BaseTypeBuilder(MetadataFormat.JAVA).objectType();
    final MetadataType numberType = new BaseTypeBuilder(MetadataFormat.JAVA).numberType().build();
    final MetadataType stringType = new BaseTypeBuilder(MetadataFormat.JAVA).stringType().build();
    final MetadataType booleanType = new BaseTypeBuilder(MetadataFormat.JAVA).booleanType().build();
    final MetadataType exceptionType = new BaseTypeBuilder(MetadataFormat.JAVA).anyType().build();
    builder.addField().key("elapsedTimeInMillis").value(numberType).required();
    builder.addField().key("successfulRecords").value(numberType).required();
    builder.addField().key("failedRecords").value(numberType).required();
    builder.addField().key("totalRecords").value(numberType).required();
    builder.addField().key("loadedRecords").value(numberType).required();
    builder.addField().key("processedRecords").value(numberType).required();
    builder.addField().key("getBatchJobInstanceId").value(stringType).required();
    builder.addField().key("failedOnInputPhase").value(booleanType).required();
    builder.addField().key("failedOnLoadingPhase").value(booleanType).required();
    builder.addField().key("failedOnCompletePhase").value(booleanType).required();
    // The exception fields omit required(), so a result may lack them.
    builder.addField().key("inputPhaseException").value(exceptionType);
    builder.addField().key("loadingPhaseException").value(exceptionType);
    builder.addField().key("onCompletePhaseException").value(exceptionType);
    return builder.build();
  }

  /**
   * Returns true for every parameter of logger, set-payload and set-variable components, and for
   * the "target" and "targetValue" parameters of any component; all other parameters return false.
   */
  public static boolean skipConditionsFor(ComponentAst componentAst, ParameterModel paramModel) {
    final ComponentIdentifier identifier = componentAst.getIdentifier();
    if (identifier.equals(LOGGER_IDENTIFIER)
        || identifier.equals(SET_PAYLOAD_IDENTIFIER)
        || identifier.equals(SET_VARIABLE_IDENTIFIER)) {
      return true;
    }
    if (paramModel.getName().equals("target") || paramModel.getName().equals("targetValue")) {
      // Skip conditions for the target and targetValue parameters.
      return true;
    }
    return false;
  }

  /**
   * Only foreach and parallel-foreach count; scatter-gather and batch jobs are not treated as
   * collection-based here.
   */
  public static boolean isCoreCollectionBasedScopeOrRouter(ComponentAst componentAst) {
    ComponentIdentifier identifier = componentAst.getIdentifier();
    return identifier.equals(FOREACH_IDENTIFIER) || identifier.equals(PARALLEL_FOREACH_IDENTIFIER);
  }

  /**
   * Matches purely by parameter name, whatever component the parameter belongs to.
   */
  public static boolean isCollectionParameter(ParameterModel parameter) {
    return parameter.getName().equals("collection");
  }

  public static boolean isFlowRef(ComponentAst ast) {
    return ast.getIdentifier().equals(FLOW_REF_IDENTIFIER);
  }

  /**
   * Compares the component type rather than the identifier, so every kind of error-handler element
   * matches.
   */
  public static boolean isErrorHandler(ComponentAst ast) {
    return ERROR_HANDLER.equals(ast.getComponentType());
  }

  /**
   * Empty when the flow-ref has no "name" parameter in the "General" group or when that
   * parameter's right-hand value is not a String.
   */
  public static Optional<String> retrieveFlowRefName(ComponentAst flowRef) {
    return getReferencedTopLevelComponentName(flowRef, "General", "name");
  }

  public static Optional<String> retrieveReferencedErrorHandlerName(ComponentAst referentErrorHandler) {
    return getReferencedTopLevelComponentName(referentErrorHandler, "General", "ref");
  }

  private static Optional<String> getReferencedTopLevelComponentName(ComponentAst referentComponent, String paramGroupName,
                                                                     String paramName) {
    ComponentParameterAst refParameter = referentComponent.getParameter(paramGroupName, paramName);

    // The null check covers components where the group or parameter is absent; otherwise getValue
    // would be called on null.
    if (refParameter != null && refParameter.getValue().getRight() instanceof String) {
      return Optional.of((String) refParameter.getValue().getRight());
    } else {
      return Optional.empty();
    }
  }

  /**
   * Checks run in order: an aggregator void override wins first, then set-payload is never void,
   * and only then is the extension model's output type consulted. A component without an output
   * model gives false.
   */
  public static boolean isVoidOutput(ComponentAst componentAst) {
    if (requiresVoidOverride(componentAst.getIdentifier())) {
      return true;
    }

    if (componentAst.getIdentifier().equals(SET_PAYLOAD_IDENTIFIER)) {
      return false;
    }

    return componentAst.getModel(HasOutputModel.class)
        .map(m -> m.getOutput().getType())
        .filter(MetadataTypeUtils::isVoid)
        .isPresent();
  }

  /**
   * Only a String held as the right-hand value of the "Output" group's "target" parameter counts;
   * a missing parameter or any other value gives empty.
   */
  public static Optional<String> getTargetParameterValue(ComponentAst componentAst) {
    ComponentParameterAst parameter = componentAst.getParameter("Output", "target");
    if (parameter == null) {
      return Optional.empty();
    }
    Object value = parameter.getValue().getRight();
    return value instanceof String ? Optional.of((String) value) : Optional.empty();
  }

  /**
   * Unlike the target lookup, parameters left at their default value are ignored, and the
   * left-hand value of the parameter is returned instead of the right-hand one.
   */
  public static Optional<String> getTargetValueParameterValue(ComponentAst componentAst) {
    ComponentParameterAst parameter = componentAst.getParameter("Output", "targetValue");
    if (parameter == null || parameter.isDefaultValue()) {
      return Optional.empty();
    }
    return Optional.ofNullable(parameter.getValue().getLeft());
  }

  public static boolean requiresVoidOverride(ComponentIdentifier componentIdentifier) {
    return AggregatorsUtils.requiresVoidOverride(componentIdentifier);
  }

  /**
   * For bindings other than payload and attributes, only parallel-foreach counts. For payload and
   * attributes, the result is true when the component has void output or sets a "target". Example:
   * an operation with target "result" gives true for "payload".
   */
  public static boolean isOrBehavesLikeVoidOperationForBinding(ComponentAst componentAst, String binding) {
    if (!binding.equals(PAYLOAD_BINDING) && !binding.equals(ATTRIBUTES_BINDING)) {
      return componentAst.getIdentifier().equals(PARALLEL_FOREACH_IDENTIFIER);
    }

    return isVoidOutput(componentAst) || getTargetParameterValue(componentAst).isPresent();
  }

  /**
   * Resolves the chosen callback of the component's source model and returns true when any of its
   * parameter groups has the same name as the parameter's group. The result is false when the
   * component has no source model or the callback is absent.
   */
  private static boolean isResponseParameterOfSource(ComponentParameterAst parameterAst, ComponentAst componentAst,
                                                     Function<SourceModel, Optional<SourceCallbackModel>> responseType) {
    return componentAst.getModel(SourceModel.class)
        .flatMap(responseType)
        .map(ParameterizedModel::getParameterGroupModels)
        .map(groups -> groups.stream()
            .anyMatch(gr -> gr.getName().equals(parameterAst.getGroupModel().getName())))
        .orElse(false);

  }

  public static boolean isErrorResponseParameterOfSource(ComponentParameterAst parameterAst, ComponentAst componentAst) {
    return isResponseParameterOfSource(parameterAst, componentAst, SourceModel::getErrorCallback);
  }

  public static boolean isSuccessResponseParameterOfSource(ComponentParameterAst parameterAst, ComponentAst componentAst) {
    return isResponseParameterOfSource(parameterAst, componentAst, SourceModel::getSuccessCallback);
  }

  /**
   * Keeps, in order, only the location parts whose identifier type is ERROR_HANDLER; parts without
   * an identifier are dropped.
   */
  private static List<LocationPart> errorHandlingParts(ComponentLocation componentLocation) {
    return componentLocation.getParts().stream()
        .filter(part -> part.getPartIdentifier()
            .map(TypedComponentIdentifier::getType)
            .map(type -> type.equals(ComponentType.ERROR_HANDLER))
            .orElse(false))
        .collect(Collectors.toList());
  }

  /**
   * Two locations are at the same level when their error-handler part lists are equal. Example:
   * two components outside any handler both yield empty lists and give true, while one inside an
   * on-error and one in the flow body give false.
   */
  public static boolean sameLevelOfErrorHandling(ComponentLocation c1, ComponentLocation c2) {
    return errorHandlingParts(c1).equals(errorHandlingParts(c2));
  }

  /**
   * True when any part of the location, at any depth, is an error handler.
   */
  public static boolean isOperationWithinErrorHandler(ComponentLocation componentLocation) {
    return componentLocation.getParts().stream().anyMatch(part -> part.getPartIdentifier()
        .map(identifier -> identifier.getType().equals(ERROR_HANDLER))
        .orElse(false));
  }

  /**
   * Checks the location's own component identifier; only cache, try and until-successful qualify.
   */
  public static boolean isCorePassThroughScope(ComponentLocation componentLocation) {
    ComponentIdentifier identifier = componentLocation.getComponentIdentifier().getIdentifier();
    return identifier.equals(CACHE_IDENTIFIER)
        || identifier.equals(TRY_IDENTIFIER)
        || identifier.equals(UNTIL_SUCCESSFUL_IDENTIFIER);
  }

  /**
   * Only choice, first-successful and round-robin qualify; scatter-gather and the foreach scopes
   * do not.
   */
  public static boolean isCorePassThroughRouter(ComponentLocation componentLocation) {
    ComponentIdentifier identifier = componentLocation.getComponentIdentifier().getIdentifier();
    return identifier.equals(CHOICE_IDENTIFIER)
        || identifier.equals(FIRST_SUCCESSFUL_IDENTIFIER)
        || identifier.equals(ROUND_ROBIN_IDENTIFIER);
  }

}
