// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.extension.provider;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;
import static org.mule.runtime.api.meta.model.ComponentVisibility.PUBLIC;
import static org.mule.runtime.api.meta.model.operation.ExecutionType.CPU_LITE;
import static org.mule.runtime.api.meta.model.parameter.ParameterRole.BEHAVIOUR;

import java.util.List;
import java.util.Set;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.ImmutableExtensionModel;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.construct.ConstructModel;
import org.mule.runtime.api.meta.model.construct.ImmutableConstructModel;
import org.mule.runtime.api.meta.model.function.FunctionModel;
import org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence;
import org.mule.runtime.api.meta.model.nested.ImmutableNestedChainModel;
import org.mule.runtime.api.meta.model.nested.NestableElementModel;
import org.mule.runtime.api.meta.model.nested.NestedRouteModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.extension.api.model.ImmutableOutputModel;
import org.mule.runtime.extension.api.model.operation.ImmutableOperationModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterGroupModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterModel;

/**
 * The extension models of the core: "mule" (flows and the core processors) and "ee".
 */
public final class MuleExtensionModelProvider {

  private static final BaseTypeBuilder TYPES = new BaseTypeBuilder(MetadataFormat.JAVA);
  private static final MetadataType STRING = TYPES.stringType().build();
  private static final MetadataType ANY = TYPES.anyType().build();
  private static final MetadataType VOID = TYPES.voidType().build();
  private static final MetadataType BOOLEAN = TYPES.booleanType().build();
  private static final String CORE_NAMESPACE = "http://www.mulesoft.org/schema/mule/core";
  private static final String EE_NAMESPACE = "http://www.mulesoft.org/schema/mule/ee/core";

  /**
   * Only a small subset of the core components is declared here, each with one parameter group,
   * whereas the Mule runtime's core extension model declares many more processors, scopes and
   * routers.
   */
  private static final Set<ExtensionModel> RUNTIME_EXTENSION_MODELS = Set.of(createCoreModel(), createEeModel());

  public static Set<ExtensionModel> getRuntimeExtensionModels() {
    return RUNTIME_EXTENSION_MODELS;
  }

  private static ExtensionModel createCoreModel() {
    ImmutableConstructModel flow =
        new ImmutableConstructModel("flow", "A flow of processors started by an optional source.",
                                    List.of(group(parameter("name", STRING, true, NOT_SUPPORTED, null, true))),
                                    List.of(new ImmutableNestedChainModel("processors", "The processors of the flow.",
                                                                          ChainExecutionOccurrence.ONCE, Set.of())),
                                    new StereotypeModel("mule", "FLOW"), Set.of(), Set.of());
    List<OperationModel> operations = List.of(
        operation("logger", VOID, parameter("message", STRING, false, SUPPORTED, null, false),
                  parameter("level", STRING, false, NOT_SUPPORTED, "INFO", false)),
        operation("setPayload", ANY, parameter("value", ANY, true, SUPPORTED, null, false)),
        operation("setVariable", VOID, parameter("variableName", STRING, true, SUPPORTED, null, false),
                  parameter("value", ANY, true, SUPPORTED, null, false)),
        operation("flowRef", ANY, parameter("name", STRING, true, SUPPORTED, null, false)),
        operation("choice", ANY, List.of(new Route("when", parameter("expression", BOOLEAN, true, SUPPORTED, null, false)),
                                         new Route("otherwise"))),
        scope("foreach", parameter("collection", ANY, false, SUPPORTED, "#[payload]", false),
              parameter("counterVariableName", STRING, false, NOT_SUPPORTED, "counter", false),
              parameter("rootMessageVariableName", STRING, false, NOT_SUPPORTED, "rootMessage", false)),
        scope("try"));
    ImmutableConstructModel handlers =
        new ImmutableConstructModel("errorHandler", "The error handlers of a flow or scope.", List.of(group()), List.of(),
                                    new StereotypeModel("mule", "ERROR_HANDLER"), Set.of(), Set.of());
    List<ConstructModel> constructs = List.of(flow, handlers, errorHandler("onErrorContinue"), errorHandler("onErrorPropagate"));
    List<FunctionModel> functions = List.of(new Function("p", STRING, parameter("name", STRING, true, SUPPORTED, null, false)));
    return new ImmutableExtensionModel("mule", "The core of the Mule runtime.",
                                       new XmlDslModel("mule", CORE_NAMESPACE, CORE_NAMESPACE + "/current/mule.xsd",
                                                       "mule.xsd"),
                                       List.of(), List.of(), operations, List.of(), constructs, functions, Set.of(),
                                       Set.of(), null, Set.of());
  }

  private static ExtensionModel createEeModel() {
    // The ee model here declares no components, only its name, namespace and schema location,
    // whereas the runtime's ee model declares components such as transform.
    return new ImmutableExtensionModel("ee", "The Enterprise Edition components of the Mule runtime.",
                                       new XmlDslModel("ee", EE_NAMESPACE, EE_NAMESPACE + "/current/mule-ee.xsd",
                                                       "mule-ee.xsd"),
                                       List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), Set.of(), Set.of(),
                                       null, Set.of());
  }

  private static ImmutableConstructModel errorHandler(String name) {
    return new ImmutableConstructModel(name, "Handles the errors of its type.",
                                       List.of(group(parameter("type", STRING, false, NOT_SUPPORTED, null, false))),
                                       List.of(chain(name)), new StereotypeModel("mule", "ON_ERROR"), Set.of(), Set.of());
  }

  private static ImmutableNestedChainModel chain(String owner) {
    return new ImmutableNestedChainModel("processors", "The processors of the " + owner + ".", ChainExecutionOccurrence.ONCE,
                                         Set.of());
  }

  private static OperationModel operation(String name, MetadataType output, ParameterModel... parameters) {
    return operation(name, output, List.of(), parameters);
  }

  private static OperationModel scope(String name, ParameterModel... parameters) {
    return operation(name, ANY, List.of(chain(name)), parameters);
  }

  private static OperationModel operation(String name, MetadataType output, List<? extends NestableElementModel> nested,
                                          ParameterModel... parameters) {
    return new ImmutableOperationModel(name, "The core " + name + " processor.", List.of(group(parameters)), nested,
                                       new ImmutableOutputModel("", output, false, Set.of()),
                                       new ImmutableOutputModel("", VOID, false, Set.of()), true, CPU_LITE, false, false,
                                       false, null, Set.of(), new StereotypeModel("mule", "PROCESSOR"), PUBLIC, Set.of(),
                                       Set.of(), null);
  }

  private static ParameterGroupModel group(ParameterModel... parameters) {
    return new ImmutableParameterGroupModel("General", "", List.of(parameters), List.of(), false, null, null, Set.of());
  }

  private static ParameterModel parameter(String name, MetadataType type, boolean required, ExpressionSupport expressionSupport,
                                          Object defaultValue, boolean componentId) {
    return new ImmutableParameterModel(name, "", type, false, required, false, componentId, expressionSupport, defaultValue,
                                       BEHAVIOUR, null, null, null, null, List.of(), Set.of(), null);
  }

  private static final class Route extends ImmutableParameterizedModel implements NestedRouteModel {

    private Route(String name, ParameterModel... parameters) {
      super(name, "A route of the choice router.", List.of(group(parameters)), Set.of());
    }

    @Override
    public List<? extends NestableElementModel> getNestedComponents() {
      return List.of(new ImmutableNestedChainModel("processors", "The processors of the route.",
                                                   ChainExecutionOccurrence.ONCE_OR_NONE, Set.of()));
    }
  }

  private static final class Function extends ImmutableParameterizedModel implements FunctionModel {

    private final OutputModel output;

    private Function(String name, MetadataType output, ParameterModel... parameters) {
      super(name, "The core " + name + " function.", List.of(group(parameters)), Set.of());
      this.output = new ImmutableOutputModel("", output, false, Set.of());
    }

    @Override
    public OutputModel getOutput() {
      return output;
    }
  }
}
