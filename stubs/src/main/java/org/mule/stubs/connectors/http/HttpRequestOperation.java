// Stand-in for the HTTP connector's request operation: sends a request with the JDK's client to the server of its
// configuration's connection (with the connection's bearer token when it has one); its metadata keys and the values of
// `method` are the methods that the server allows on the path (OPTIONS), its output type per key a string (void for HEAD),
// its sample data the result of a request.
package org.mule.stubs.connectors.http;

import static java.util.stream.Collectors.toList;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.module.extension.api.runtime.ExtensionComponent;
import org.mule.stubs.connectors.http.HttpClientCredentialsConnectionProvider.BearerConnection;

public class HttpRequestOperation implements ExtensionComponent {

  private static final BaseTypeBuilder TYPES = new BaseTypeBuilder(MetadataFormat.JAVA);

  private String method = "GET";
  private String path;

  @Override
  public Result<Object, Object> execute(Object config, Object connection) throws Exception {
    HttpResponse<String> response = send(method, config, connection);
    return new Result<>(response.body(), Map.of("statusCode", response.statusCode()));
  }

  @Override
  public Set<MetadataKey> getMetadataKeys(MetadataContext context) throws ConnectionException {
    Set<MetadataKey> keys = new LinkedHashSet<>();
    for (String allowed : allowedMethods(context.getConfig().orElse(null), context.getConnection().orElse(null))) {
      keys.add(new MetadataKey(allowed, Set.of(new MetadataKey(path, Set.of()))));
    }
    return keys;
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, MetadataKey key) {
    if (key == null) {
      return null;
    }
    return key.getId().equals("HEAD") ? TYPES.voidType().build() : TYPES.stringType().build();
  }

  @Override
  public Set<Value> getValues(String parameterName, Supplier<Object> config, Supplier<Object> connection) {
    Set<Value> values = new LinkedHashSet<>();
    allowedMethods(config.get(), connection.get()).forEach(allowed -> values.add(() -> allowed));
    return values;
  }

  @Override
  public Message getSampleData(Supplier<Object> config, Supplier<Object> connection) throws Exception {
    Result<Object, Object> result = execute(config.get(), connection.get());
    return Message.of(new TypedValue<>(result.getOutput(), DataType.fromType(String.class)),
                      new TypedValue<>(result.getAttributes(), DataType.fromType(Map.class)));
  }

  private List<String> allowedMethods(Object config, Object connection) {
    try {
      String allow = send("OPTIONS", config, connection).headers().firstValue("Allow").orElse("");
      return Arrays.stream(allow.split(",")).map(String::trim).filter(allowed -> !allowed.isEmpty()).collect(toList());
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the methods allowed on " + path + ": " + e.getMessage(), e);
    }
  }

  private HttpResponse<String> send(String method, Object config, Object connection) throws Exception {
    URI server = connection instanceof BearerConnection bearer ? bearer.uri() : connection instanceof URI uri ? uri : null;
    if (server == null) {
      throw new IllegalArgumentException("The request operation needs a configuration with a connection");
    }
    Object basePath = ((Map<?, ?>) config).get("basePath");
    HttpRequest.Builder request = HttpRequest
        .newBuilder(server.resolve(((basePath == null ? "" : basePath) + "/" + path).replaceAll("/+", "/")))
        .method(method, BodyPublishers.noBody());
    if (connection instanceof BearerConnection bearer) {
      request.header("Authorization", "Bearer " + bearer.accessToken());
    }
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
  }
}
