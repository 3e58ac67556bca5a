// Stand-in for the HTTP connector (org.mule.connectors:mule-http-connector): its extension model, named by its
// mule-artifact.json in stubs/repository.
package org.mule.stubs.connectors.http;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;
import static org.mule.runtime.api.meta.model.ComponentVisibility.PUBLIC;
import static org.mule.runtime.api.meta.model.operation.ExecutionType.CPU_LITE;
import static org.mule.runtime.api.meta.model.parameter.ParameterRole.BEHAVIOUR;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.ImmutableExtensionModel;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.config.ImmutableConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.connection.ImmutableConnectionProviderModel;
import org.mule.runtime.api.meta.model.function.FunctionModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.model.ImmutableOutputModel;
import org.mule.runtime.extension.api.model.operation.ImmutableOperationModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterGroupModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterModel;
import org.mule.runtime.extension.api.model.source.ImmutableSourceModel;
import org.mule.runtime.extension.api.property.ClassLoaderModelProperty;
import org.mule.runtime.extension.api.property.MetadataKeyPartModelProperty;
import org.mule.runtime.module.extension.api.loader.ImplementingTypeModelProperty;

public class HttpConnector implements BiFunction<ArtifactCoordinates, ClassLoader, ExtensionModel> {

  private static final String NAMESPACE = "http://www.mulesoft.org/schema/mule/http";
  private static final BaseTypeBuilder TYPES = new BaseTypeBuilder(MetadataFormat.JAVA);
  private static final MetadataType STRING = TYPES.stringType().build();
  private static final MetadataType NUMBER = TYPES.numberType().build();
  private static final MetadataType TLS_CONTEXT =
      TYPES.objectType().with(new ClassInformationAnnotation(TlsContextFactory.class)).build();

  @Override
  public ExtensionModel apply(ArtifactCoordinates coordinates, ClassLoader classLoader) {
    // The port defaults to 80 in every case, and this connection has no protocol parameter. In the
    // HTTP connector the default follows the protocol: 80 for HTTP and 443 for HTTPS.
    ConnectionProviderModel requestConnection =
        new ImmutableConnectionProviderModel("requestConnection", "A connection to an HTTP server.",
                                             List.of(group(parameter("host", STRING, true, SUPPORTED, null),
                                                           parameter("port", NUMBER, false, SUPPORTED, 80),
                                                           parameter("tlsContext", TLS_CONTEXT, false, NOT_SUPPORTED, null))),
                                             true, Set.of(new ImplementingTypeModelProperty(HttpRequestConnectionProvider.class)));
    ConnectionProviderModel clientCredentialsConnection =
        new ImmutableConnectionProviderModel("clientCredentialsConnection",
                                             "A connection to an HTTP server with an OAuth client-credentials token.",
                                             List.of(group(parameter("host", STRING, true, SUPPORTED, null),
                                                           parameter("port", NUMBER, false, SUPPORTED, 80)),
                                                     group("oauthClientCredentials",
                                                           parameter("clientId", STRING, true, SUPPORTED, null),
                                                           parameter("clientSecret", STRING, true, SUPPORTED, null),
                                                           parameter("tokenUrl", STRING, true, SUPPORTED, null),
                                                           parameter("scopes", STRING, false, SUPPORTED, null)),
                                                     group("oauthStoreConfig", parameter("objectStore", TYPES.objectType().build(),
                                                                                         false, NOT_SUPPORTED, null))),
                                             true, Set.of(new ImplementingTypeModelProperty(HttpClientCredentialsConnectionProvider.class),
                                                          new OAuthModelProperty(List.of(new ClientCredentialsGrantType()))));
    OperationModel request =
        new ImmutableOperationModel("request", "Sends a request to the server of its configuration.",
                                    List.of(group(configRef("REQUEST_CONFIG"),
                                                  keyPart("method", false, "GET", 1, new ValueProviderModel("methods", List.of())),
                                                  keyPart("path", true, null, 2, null))),
                                    List.of(), output(TYPES.anyType().build()), output(TYPES.objectType().build()), true,
                                    CPU_LITE, true, false, false, null, Set.of(), new StereotypeModel("HTTP", "REQUEST"), PUBLIC,
                                    Set.of(new ImplementingTypeModelProperty(HttpRequestOperation.class)), Set.of(), null);
    ImmutableConfigurationModel requestConfig =
        new ImmutableConfigurationModel("requestConfig", "The server that requests are sent to.",
                                        List.of(group(parameter("name", STRING, true, NOT_SUPPORTED, null, true, List.of()),
                                                      parameter("basePath", STRING, false, SUPPORTED, "/"))),
                                        List.of(request), List.of(), List.of(requestConnection, clientCredentialsConnection),
                                        Set.of());
    ConnectionProviderModel listenerConnection =
        new ImmutableConnectionProviderModel("listenerConnection", "The address that requests are received on.",
                                             List.of(group(parameter("host", STRING, true, SUPPORTED, null),
                                                           parameter("port", NUMBER, true, SUPPORTED, null))),
                                             false, Set.of(new ImplementingTypeModelProperty(HttpListenerConnectionProvider.class)));
    // The listener's payload is declared as a string here, and the request operation's output is
    // declared as any type. In the HTTP connector both give a binary payload, with HTTP request or
    // response attributes.
    SourceModel listener =
        new ImmutableSourceModel("listener", "Receives requests on a path of its configuration's address.", false, false,
                                 List.of(group(configRef("LISTENER_CONFIG"), parameter("path", STRING, true, SUPPORTED, null))),
                                 List.of(), output(STRING), output(TYPES.objectType().build()), Optional.empty(),
                                 Optional.empty(), Optional.empty(), true, false, false, null,
                                 new StereotypeModel("HTTP", "LISTENER"), Set.of(), PUBLIC,
                                 Set.of(new ImplementingTypeModelProperty(HttpListenerSource.class)), Set.of(), null);
    ImmutableConfigurationModel listenerConfig =
        new ImmutableConfigurationModel("listenerConfig", "The address that requests are received on.",
                                        List.of(group(parameter("name", STRING, true, NOT_SUPPORTED, null, true, List.of()))),
                                        List.of(), List.of(listener), List.of(listenerConnection), Set.of());
    // Only the request operation and the listener source are modelled. The HTTP connector also has
    // operations such as load static resource and basic security filter, and a listener can also
    // send responses, none of which appear here.
    return new ImmutableExtensionModel("HTTP", "Stand-in HTTP connector.",
                                       new XmlDslModel("http", NAMESPACE, NAMESPACE + "/current/mule-http.xsd",
                                                       "mule-http.xsd"),
                                       List.of(requestConfig, listenerConfig), List.of(), List.of(), List.of(), List.of(),
                                       List.of(new Function("encodeQueryParams", STRING,
                                                            parameter("params", TYPES.objectType().build(), true, SUPPORTED,
                                                                      null))),
                                       Set.of(), Set.of(), coordinates,
                                       Set.of(new ClassLoaderModelProperty(classLoader)));
  }

  private static OutputModel output(MetadataType type) {
    return new ImmutableOutputModel("", type, false, Set.of());
  }

  private static ParameterModel configRef(String configStereotype) {
    return parameter("config-ref", STRING, true, NOT_SUPPORTED, null, false,
                     List.of(new StereotypeModel("HTTP", configStereotype)));
  }

  private static ParameterGroupModel group(ParameterModel... parameters) {
    return group("General", parameters);
  }

  private static ParameterGroupModel group(String name, ParameterModel... parameters) {
    return new ImmutableParameterGroupModel(name, "", List.of(parameters), List.of(), false, null, null, Set.of());
  }

  private static ParameterModel parameter(String name, MetadataType type, boolean required, ExpressionSupport expressionSupport,
                                          Object defaultValue) {
    return parameter(name, type, required, expressionSupport, defaultValue, false, List.of());
  }

  private static ParameterModel parameter(String name, MetadataType type, boolean required, ExpressionSupport expressionSupport,
                                          Object defaultValue, boolean componentId, List<StereotypeModel> allowedStereotypes) {
    return new ImmutableParameterModel(name, "", type, false, required, false, componentId, expressionSupport, defaultValue,
                                       BEHAVIOUR, null, null, null, null, allowedStereotypes, Set.of(), null);
  }

  private static ParameterModel keyPart(String name, boolean required, Object defaultValue, int order,
                                        ValueProviderModel valueProvider) {
    return new ImmutableParameterModel(name, "", STRING, false, required, false, false, SUPPORTED, defaultValue, BEHAVIOUR, null,
                                       null, null, valueProvider, List.of(), Set.of(new MetadataKeyPartModelProperty(order)),
                                       null);
  }

  private static final class Function extends ImmutableParameterizedModel implements FunctionModel {

    private final OutputModel output;

    private Function(String name, MetadataType output, ParameterModel... parameters) {
      super(name, "", List.of(group(parameters)), Set.of());
      this.output = output(output);
    }

    @Override
    public OutputModel getOutput() {
      return output;
    }
  }
}
