// Stand-in for the HTTP connector (org.mule.connectors:mule-http-connector): its extension model, named by its
// mule-artifact.json in stubs/repository.
package org.mule.stubs.connectors.http;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;
import static org.mule.runtime.api.meta.model.parameter.ParameterRole.BEHAVIOUR;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.ImmutableExtensionModel;
import org.mule.runtime.api.meta.model.ImmutableOutputModel;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.config.ImmutableConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.connection.ImmutableConnectionProviderModel;
import org.mule.runtime.api.meta.model.operation.ImmutableOperationModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.extension.api.property.ClassLoaderModelProperty;
import org.mule.runtime.module.extension.api.loader.ImplementingTypeModelProperty;

public class HttpConnector implements BiFunction<ArtifactCoordinates, ClassLoader, ExtensionModel> {

  private static final String NAMESPACE = "http://www.mulesoft.org/schema/mule/http";
  private static final BaseTypeBuilder TYPES = new BaseTypeBuilder(MetadataFormat.JAVA);
  private static final MetadataType STRING = TYPES.stringType().build();
  private static final MetadataType NUMBER = TYPES.numberType().build();

  @Override
  public ExtensionModel apply(ArtifactCoordinates coordinates, ClassLoader classLoader) {
    StereotypeModel configStereotype = new StereotypeModel("HTTP", "REQUEST_CONFIG");
    ConnectionProviderModel connection =
        new ImmutableConnectionProviderModel("requestConnection", "A connection to an HTTP server.",
                                             List.of(group(parameter("host", STRING, true, SUPPORTED, null),
                                                           parameter("port", NUMBER, false, SUPPORTED, 80))),
                                             true, Set.of(new ImplementingTypeModelProperty(HttpRequestConnectionProvider.class)));
    OperationModel request =
        new ImmutableOperationModel("request", "Sends a request to the server of its configuration.",
                                    List.of(group(new ImmutableParameterModel("config-ref", "", STRING, true, NOT_SUPPORTED,
                                                                              null, BEHAVIOUR, false,
                                                                              List.of(configStereotype), Set.of()),
                                                  parameter("method", STRING, false, SUPPORTED, "GET"),
                                                  parameter("path", STRING, true, SUPPORTED, null))),
                                    List.of(), new ImmutableOutputModel(TYPES.anyType().build()),
                                    new ImmutableOutputModel(TYPES.objectType().build()),
                                    new StereotypeModel("HTTP", "REQUEST"), Set.of());
    ImmutableConfigurationModel requestConfig =
        new ImmutableConfigurationModel("requestConfig", "The server that requests are sent to.",
                                        List.of(group(new ImmutableParameterModel("name", "", STRING, true, NOT_SUPPORTED,
                                                                                  null, BEHAVIOUR, true, List.of(),
                                                                                  Set.of()),
                                                      parameter("basePath", STRING, false, SUPPORTED, "/"))),
                                        List.of(request), List.of(), List.of(connection), Set.of());
    return new ImmutableExtensionModel("HTTP", "Stand-in HTTP connector.",
                                       new XmlDslModel("http", NAMESPACE, NAMESPACE + "/current/mule-http.xsd",
                                                       "mule-http.xsd"),
                                       List.of(requestConfig), List.of(), List.of(), List.of(), List.of(), List.of(),
                                       Set.of(), Set.of(), coordinates, Set.of(new ClassLoaderModelProperty(classLoader)));
  }

  private static ParameterGroupModel group(ParameterModel... parameters) {
    return new ImmutableParameterGroupModel("General", "", List.of(parameters), false, Set.of());
  }

  private static ParameterModel parameter(String name, MetadataType type, boolean required, ExpressionSupport expressionSupport,
                                          Object defaultValue) {
    return new ImmutableParameterModel(name, "", type, required, expressionSupport, defaultValue, BEHAVIOUR, false, List.of(),
                                       Set.of());
  }
}
