/*
 * Rebuilds Mule extension models so that resolved metadata types replace the declared types of
 * outputs, output attributes and input parameters. The public methods route each output and
 * attributes model through resolveOutputModelType and each parameter list through
 * resolveParameterGroupModelType, then assemble new immutable models that take every other
 * property from the original's getters. The class keeps no state: each call only reads the given
 * models and returns newly built ones, so calls can happen in any order.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.extension.api.model.ImmutableOutputModel;
import org.mule.runtime.extension.api.model.operation.ImmutableOperationModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterGroupModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterModel;
import org.mule.runtime.extension.api.model.source.ImmutableSourceModel;

/**
 * Static helpers only; all work is done from the arguments of each call.
 */
public class ModelsUtils {

  /**
   * Private so the class cannot be instantiated.
   */
  private ModelsUtils() {}

  /**
   * An empty Optional keeps the declared type, so passing a present output override and an empty
   * attributes override yields a holder whose output type is replaced while the attributes keep
   * their original type; the result exposes only the two output models, not the rest of the
   * original component.
   */
  public static HasOutputModel getOverriddenHasOutputModel(HasOutputModel originalModel,
                                                           Optional<MetadataType> outputMetadataOverride,
                                                           Optional<MetadataType> attributesMetadataOverride) {
    OutputModel typedOutputModel = resolveOutputModelType(originalModel.getOutput(), outputMetadataOverride);
    OutputModel typedAttributesModel = resolveOutputModelType(originalModel.getOutputAttributes(), attributesMetadataOverride);

    return hasOutputModel(typedOutputModel, typedAttributesModel);
  }

  /**
   * Returns a lightweight view that hands back exactly the two models given, with no checks, so a
   * null argument is returned as null from the matching getter.
   */
  public static HasOutputModel hasOutputModel(OutputModel outputModel, OutputModel attributesModel) {
    return new HasOutputModel() {

      @Override
      public OutputModel getOutput() {
        return outputModel;
      }

      @Override
      public OutputModel getOutputAttributes() {
        return attributesModel;
      }
    };
  }

  /**
   * inputMetadata is keyed by parameter name; a parameter whose name is absent or mapped to null
   * keeps its declared type, and keys matching no parameter are ignored. Nested components come
   * unchanged from the original operation.
   */
  public static OperationModel getTypedOperationModel(OperationModel operationModel, Map<String, MetadataType> inputMetadata,
                                                      Optional<MetadataType> outputMetadata,
                                                      Optional<MetadataType> attributesMetadata) {
    OutputModel typedOutputModel = resolveOutputModelType(operationModel.getOutput(), outputMetadata);
    OutputModel typedAttributesModel = resolveOutputModelType(operationModel.getOutputAttributes(), attributesMetadata);

    // The Optional display and deprecation models are unwrapped to null because this constructor
    // takes them as plain, possibly absent values.
    return new ImmutableOperationModel(
                                       operationModel.getName(),
                                       operationModel.getDescription(),
                                       resolveParameterGroupModelType(operationModel.getParameterGroupModels(), inputMetadata),
                                       operationModel.getNestedComponents(),
                                       typedOutputModel,
                                       typedAttributesModel,
                                       operationModel.isBlocking(),
                                       operationModel.getExecutionType(),
                                       operationModel.requiresConnection(),
                                       operationModel.isTransactional(),
                                       operationModel.supportsStreaming(),
                                       operationModel.getDisplayModel().orElse(null),
                                       operationModel.getErrorModels(),
                                       operationModel.getStereotype(),
                                       operationModel.getVisibility(),
                                       operationModel.getModelProperties(),
                                       operationModel.getNotificationModels(),
                                       operationModel.getDeprecationModel().orElse(null));
  }

  /**
   * Resolves types the same way as getTypedOperationModel, but the rebuilt source's nestable
   * element list comes from resolveNestableElementModels and so is empty regardless of what the
   * original source declares.
   */
  public static SourceModel getTypedSourceModel(SourceModel sourceModel, Map<String, MetadataType> inputMetadata,
                                                Optional<MetadataType> outputMetadata, Optional<MetadataType> attributesMetadata) {
    OutputModel typedOutputModel = resolveOutputModelType(sourceModel.getOutput(), outputMetadata);
    OutputModel typedAttributesModel = resolveOutputModelType(sourceModel.getOutputAttributes(), attributesMetadata);

    return new ImmutableSourceModel(
                                    sourceModel.getName(),
                                    sourceModel.getDescription(),
                                    sourceModel.hasResponse(),
                                    sourceModel.runsOnPrimaryNodeOnly(),
                                    resolveParameterGroupModelType(sourceModel.getParameterGroupModels(), inputMetadata),
                                    resolveNestableElementModels(),
                                    typedOutputModel,
                                    typedAttributesModel,
                                    sourceModel.getSuccessCallback(),
                                    sourceModel.getErrorCallback(),
                                    sourceModel.getTerminateCallback(),
                                    sourceModel.requiresConnection(),
                                    sourceModel.isTransactional(),
                                    sourceModel.supportsStreaming(),
                                    sourceModel.getDisplayModel().orElse(null),
                                    sourceModel.getStereotype(),
                                    sourceModel.getErrorModels(),
                                    sourceModel.getVisibility(),
                                    sourceModel.getModelProperties(),
                                    sourceModel.getNotificationModels(),
                                    sourceModel.getDeprecationModel().orElse(null));
  }

  /**
   * Only the type can change: the description, the dynamic-type flag and the model properties are
   * copied even when a resolved type replaces the declared one; the declared type is read in every
   * case because orElse evaluates its argument eagerly.
   */
  private static OutputModel resolveOutputModelType(OutputModel untypedModel, Optional<MetadataType> metadataType) {
    return new ImmutableOutputModel(
                                    untypedModel.getDescription(),
                                    metadataType.orElse(untypedModel.getType()),
                                    untypedModel.hasDynamicType(),
                                    untypedModel.getModelProperties());
  }

  /**
   * Keeps both the order of groups and the order of parameters within each group. For example, a
   * group with parameters a and b, plus inputMetadata {a: T}, yields the same group with a typed
   * as T and b with its declared type. A name that appears in more than one group gets the same
   * resolved type in each.
   */
  private static List<ParameterGroupModel> resolveParameterGroupModelType(List<ParameterGroupModel> untypedParameterGroups,
                                                                          Map<String, MetadataType> inputMetadata) {
    List<ParameterGroupModel> parameterGroups = new LinkedList<>();
    untypedParameterGroups.forEach(parameterGroup -> {
      // A fresh list per group, so parameters from different groups never mix.
      List<ParameterModel> parameters = new LinkedList<>();
      // An empty group produces an empty parameter list but the group itself is still rebuilt.
      parameterGroup.getParameterModels().forEach(parameterModel -> {
        // Falls back to the declared parameter type when no resolved input type is available
        MetadataType parameterType =
            inputMetadata.get(parameterModel.getName()) != null ? inputMetadata.get(parameterModel.getName())
                : parameterModel.getType();
        // Every attribute except the type is carried over, with the Optional display, layout,
        // value provider and deprecation models unwrapped to null for the constructor.
        parameters.add(new ImmutableParameterModel(
                                                   parameterModel.getName(),
                                                   parameterModel.getDescription(),
                                                   parameterType,
                                                   parameterModel.hasDynamicType(),
                                                   parameterModel.isRequired(),
                                                   parameterModel.isOverrideFromConfig(),
                                                   parameterModel.isComponentId(),
                                                   parameterModel.getExpressionSupport(),
                                                   parameterModel.getDefaultValue(),
                                                   parameterModel.getRole(),
                                                   parameterModel.getDslConfiguration(),
                                                   parameterModel.getDisplayModel().orElse(null),
                                                   parameterModel.getLayoutModel().orElse(null),
                                                   parameterModel.getValueProviderModel().orElse(null),
                                                   parameterModel.getAllowedStereotypes(),
                                                   parameterModel.getModelProperties(),
                                                   parameterModel.getDeprecationModel().orElse(null)));
      });
      // The exclusive-parameter models are copied from the original group; they keep referring to
      // parameters by the same names, which remain unchanged because only types are replaced.
      parameterGroups.add(new ImmutableParameterGroupModel(
                                                           parameterGroup.getName(),
                                                           parameterGroup.getDescription(),
                                                           parameters,
                                                           parameterGroup.getExclusiveParametersModels(),
                                                           parameterGroup.isShowInDsl(),
                                                           parameterGroup.getDisplayModel().orElse(null),
                                                           parameterGroup.getLayoutModel().orElse(null),
                                                           parameterGroup.getModelProperties()));
    });
    // An empty group list gives an empty result rather than null.
    return parameterGroups;
  }

  /**
   * Takes no input and returns an empty list, so no nested element of the original source is
   * carried into the typed source model.
   */
  private static List<? extends NestableElementModel> resolveNestableElementModels() {
    return Collections.emptyList();
  }
}
