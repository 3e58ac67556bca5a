// Stand-in for the HTTP connector's listener source: emits the body of each request received on its path.
// The request is answered when its result is completed: with the statusCode and body callback parameters on success,
// with the statusCode parameter (or 500) and the error's message on error.
package org.mule.stubs.connectors.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.module.extension.api.runtime.ExtensionComponent;

public class HttpListenerSource implements ExtensionComponent {

  private String path;
  private HttpServer server;

  @Override
  public void start(Object config, Object connection,
                    BiConsumer<Result<Object, Object>, BiConsumer<Throwable, Map<String, Object>>> emitter) {
    server = (HttpServer) connection;
    server.createContext(path, exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      // The attributes are a plain map of method and request path, where the HTTP connector gives
      // an HttpRequestAttributes object.
      emitter.accept(new Result<>(body, Map.of("method", exchange.getRequestMethod(),
                                               "requestPath", exchange.getRequestURI().getPath())),
                     (error, parameters) -> {
                       byte[] answer = (error == null ? Objects.toString(parameters.get("body"), "")
                           : Objects.toString(error.getMessage(), "")).getBytes(UTF_8);
                       int status = Integer.parseInt(String.valueOf(parameters.getOrDefault("statusCode",
                                                                                            error == null ? 200 : 500)));
                       try (exchange) {
                         exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                         exchange.getResponseBody().write(answer);
                       } catch (IOException e) {
                         throw new UncheckedIOException(e);
                       }
                     });
    });
  }

  @Override
  public void stop() {
    if (server != null) {
      server.removeContext(path);
      server = null;
    }
  }
}
