// Stand-in for the HTTP connector's listener source: emits the body of each request received on its path.
package org.mule.stubs.connectors.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.module.extension.api.runtime.ExtensionComponent;

public class HttpListenerSource implements ExtensionComponent {

  private String path;
  private HttpServer server;

  @Override
  public void start(Object config, Object connection, Consumer<Result<Object, Object>> emitter) {
    server = (HttpServer) connection;
    server.createContext(path, exchange -> {
      try (exchange) {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        emitter.accept(new Result<>(body, Map.of("method", exchange.getRequestMethod(),
                                                 "requestPath", exchange.getRequestURI().getPath())));
        exchange.sendResponseHeaders(200, -1);
      }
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
