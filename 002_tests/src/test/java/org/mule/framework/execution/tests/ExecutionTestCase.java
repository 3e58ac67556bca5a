/*
 * Exercises the execution side of MuleFramework: creating extension configurations, running
 * operations, starting sources, evaluating expressions, and what closing does. Before each test, a
 * JDK HttpServer on loopback with an OS-chosen port answers every path with status 201 and the
 * body "METHOD path". A framework in EXECUTION mode is then built from the HTTP connector plugin
 * alone. After each test, the framework is closed first and the server is stopped. Helpers create
 * request and listener configurations for a name and port, and run the "request" operation or
 * start the "listener" source. Operation results come back as CompletableFutures that the tests
 * await for at most 30 seconds.
 */
package org.mule.framework.execution.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.EXECUTION;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;
import static com.mulesoft.mule.framework.api.extension.connection.fluent.PoolingProfileConfigurer.ExhaustedAction.WHEN_EXHAUSTED_WAIT;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.framework.stat.analysis.tests.StaticAnalysisTestCase.getArtifactFolder;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.MuleFramework.UsageMode;
import com.mulesoft.mule.framework.api.builder.FrameworkDeployableArtifactConfigurer;
import com.mulesoft.mule.framework.api.exception.IllegalParametersException;
import com.mulesoft.mule.framework.api.execution.MuleExecutionFramework;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ConnectionConfigurer;
import com.mulesoft.mule.framework.api.extension.source.SourceHandler;
import com.mulesoft.mule.framework.api.extension.source.SourceResultHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mule.framework.integration.tests.utils.TestConnectorsVersions;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

@Feature("Mule Framework")
@Story("Execution")
@Timeout(3 * 60)
public class ExecutionTestCase {

  /**
   * The extension name passed to every createExtensionConfiguration, executeOperation and
   * createSource call.
   */
  private static final String HTTP = "HTTP";
  private static final String LOOPBACK = "127.0.0.1";

  /**
   * Both fields are recreated for every test in startServerAndFramework, so tests never share a
   * server or a framework.
   */
  private HttpServer server;
  private MuleFramework muleFramework;

  @BeforeEach
  void startServerAndFramework() throws IOException {
    // Port 0 lets the OS pick a free port, read back through getAddress(); a backlog of 0 uses the
    // system default.
    server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
    // The "/" context catches every path that no longer-prefix context claims, so tests can add
    // contexts such as "/token". Echoing the method and path shows what reached the server, for
    // example PUT with basePath "/api/" and path "items" gives "PUT /api/items".
    server.createContext("/", exchange -> respond(exchange, 201,
                                                  exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
    server.start();
    muleFramework = build(EXECUTION);
  }

  @AfterEach
  void closeFrameworkAndServer() throws Exception {
    // The try/finally stops the server even when closing the framework throws.
    try {
      muleFramework.close();
    } finally {
      server.stop(0);
    }
  }

  @Test
  void executeOperationCompletesWithTheResultOfTheRequest() throws Exception {
    ConfigurationHandler config = requestConfig("requester", server.getAddress().getPort());

    // get with a timeout bounds the wait, so a request that never completes fails with
    // TimeoutException instead of hanging the test.
    Result<Object, Object> result = executeRequest(config, "PUT", "items").get(30, SECONDS);

    assertThat(result.getOutput(), is("PUT /api/items"));
    // The attributes must equal this one-entry map exactly.
    assertThat(result.getAttributes(), is(Map.of("statusCode", 201)));
  }

  @Test
  void connectionSettingsReachTheConnection() throws Exception {
    // The connection turns on TLS while the test server speaks plain HTTP. The SSLException below
    // therefore shows that the connection settings given here reached the connection in use.
    ConfigurationHandler secure = requestConfig("secure", server.getAddress().getPort(), connection -> {
      connection.withSimpleReconnection(false, false).frequency(10).count(1);
      connection.withPoolingProfile().maxActive(1).maxIdle(1).exhaustedAction(WHEN_EXHAUSTED_WAIT);
      connection.withTls().insecureTrustStore(true);
    });

    // The returned future fails, and get wraps the cause in an ExecutionException.
    ExecutionException failure = assertThrows(ExecutionException.class,
                                              () -> executeRequest(secure, "GET", "items").get(30, SECONDS));
    assertThat(failure.getCause(), instanceOf(SSLException.class));
  }

  @Test
  void clientCredentialsOAuthSendsTheTokenOfTheTokenUrl() throws Exception {
    // A thread-safe queue, because the server thread adds the token request bodies while the test
    // thread reads them.
    BlockingQueue<String> tokenRequests = new LinkedBlockingQueue<>();
    // The longer prefix wins over "/", so token requests reach this handler.
    server.createContext("/token", exchange -> {
      tokenRequests.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      respond(exchange, 200, "{\"access_token\": \"token-1\", \"token_type\": \"bearer\"}");
    });
    // Echoing the Authorization header makes the operation output show which token was sent.
    server.createContext("/api/secure",
                         exchange -> respond(exchange, 200, exchange.getRequestHeaders().getFirst("Authorization")));
    int port = server.getAddress().getPort();
    // The OAuth settings make the connection first fetch a token from the "/token" context, then
    // send it with the request to "/api/secure".
    ConfigurationHandler config = muleFramework.createExtensionConfiguration(HTTP, "requestConfig", command -> command
        .name("oauth").withParameter("basePath", "/api/").connectingThrough("clientCredentialsConnection")
        .withParameter("host", LOOPBACK).withParameter("port", port).withClientCredentialsOAuth().credentials("client", "secret")
        .tokenUrl("http://" + LOOPBACK + ":" + port + "/token").scopes("read"));

    assertThat(executeRequest(config, "GET", "secure").get(30, SECONDS).getOutput(), is("Bearer token-1"));
    // poll without a timeout is enough here because the request above has already completed. The
    // form body must match in this exact parameter order.
    assertThat(tokenRequests.poll(), is("grant_type=client_credentials&client_id=client&client_secret=secret&scope=read"));
  }

  @Test
  void createSourceDeliversResultsUntilStopped() throws Exception {
    // freePort releases the port before returning it, so the listener can bind it.
    int port = freePort();
    BlockingQueue<Result<String, Map<String, String>>> results = new LinkedBlockingQueue<>();
    // The handler answers "first" with status 201 and a body, and any other message with an error.
    // The assertions show an error becomes a 500 whose body is the exception message.
    SourceHandler source = createListener(listenerConfig("listener", port), handler -> {
      results.add(handler.getResult());
      if (handler.getResult().getOutput().equals("first")) {
        handler.completeWithSuccess(callback -> callback.withParameter("statusCode", 201).withParameter("body", "took first"));
      } else {
        handler.completeWithError(new Exception("out of stock"), callback -> {
        });
      }
    });

    // post blocks until the response arrives, so the handler has run for both messages before the
    // source is stopped.
    HttpResponse<String> firstAnswer = post(port, "first");
    HttpResponse<String> secondAnswer = post(port, "second");
    // Stopping the source closes its listening socket, which is why the later post fails with
    // ConnectException.
    source.stop();

    assertThat(firstAnswer.statusCode(), is(201));
    assertThat(firstAnswer.body(), is("took first"));
    assertThat(secondAnswer.statusCode(), is(500));
    assertThat(secondAnswer.body(), is("out of stock"));
    // The queue keeps arrival order, so "first" is read before "second".
    assertThat(results.poll(30, SECONDS).getOutput(), is("first"));
    Result<String, Map<String, String>> second = results.poll(30, SECONDS);
    assertThat(second.getOutput(), is("second"));
    // The attributes must equal exactly the method and request path of the POST.
    assertThat(second.getAttributes(), is(Map.of("method", "POST", "requestPath", "/in")));
    assertThrows(ConnectException.class, () -> post(port, "third"));
    // No result was added for the refused third post.
    assertThat(results.poll(), is(nullValue()));
  }

  @Test
  void operationsUseTheConfigurationsOfTheApplication() throws Exception {
    // The server.port deployment property points the project's configurations at the test server.
    // withConfigurations loads the configurations that the project declares.
    try (MuleFramework application = MuleFramework.builder()
        .usageMode(EXECUTION)
        .withDeploymentProperties(Map.of("server.port", String.valueOf(server.getAddress().getPort())))
        .fromApplicationProject(getArtifactFolder("apps/tooling"), FrameworkDeployableArtifactConfigurer::withConfigurations)
        .build()) {
      // The operation names "serverConfig" from the application and gives no method; the expected
      // output shows GET and the "/api/" prefix.
      CompletableFuture<Result<Object, Object>> result = application.getExecutionFramework()
          .executeOperation(HTTP, operation -> operation.operation("request").withConfig("serverConfig")
              .withParameter("path", "items"));

      assertThat(result.get(30, SECONDS).getOutput(), is("GET /api/items"));
    }
  }

  @Test
  void evaluateExpressionAnswersTheValueOfTheExpression() {
    // The "vars" binding holds nested maps, which the expression walks down to the number 42.
    BindingContext bindingContext = BindingContext.builder()
        .addBinding("vars", new TypedValue<>(Map.of("order", Map.of("id", 42)), null))
        .build();

    assertThat(muleFramework.evaluateExpression("#[vars.order.id]", bindingContext).getValue(), is(42));
  }

  @Test
  void configurationsAreRegisteredUntilClosed() throws Exception {
    // A second configuration with the same name is refused with IllegalStateException, while the
    // first one remains usable through its name.
    ConfigurationHandler config = requestConfig("requester", server.getAddress().getPort());
    assertThrows(IllegalStateException.class, () -> requestConfig("requester", server.getAddress().getPort()));
    assertThat(executeRequest("requester", "GET", "byName").get(30, SECONDS).getOutput(), is("GET /api/byName"));

    // Closing the handler unregisters the configuration, so both the handler and its name are
    // refused afterwards.
    config.close();

    // The exception is thrown by the executeOperation call itself, not delivered through the
    // future; otherwise assertThrows would see no exception.
    IllegalArgumentException closed = assertThrows(IllegalArgumentException.class,
                                                   () -> executeRequest(config, "GET", "items"));
    assertThat(closed.getMessage(), containsString("not registered"));
    assertThrows(IllegalArgumentException.class, () -> executeRequest("requester", "GET", "items"));
    // Each kind of bad input maps to its own exception: an unknown configuration model gives
    // IllegalArgumentException, an unknown extension gives IllegalParametersException, and a
    // missing operation name gives IllegalStateException.
    assertThrows(IllegalArgumentException.class,
                 () -> muleFramework.createExtensionConfiguration(HTTP, "missingConfig", command -> command.name("x")));
    assertThrows(IllegalParametersException.class, () -> muleFramework.getExecutionFramework()
        .executeOperation("missingExtension", operation -> operation.operation("request")));
    assertThrows(IllegalStateException.class, () -> muleFramework.getExecutionFramework()
        .executeOperation(HTTP, operation -> operation.withParameter("path", "/")));
  }

  @Test
  void closingTheFrameworkStopsItsSourcesAndRefusesExecution() throws Exception {
    int port = freePort();
    createListener(listenerConfig("listener", port), handler -> handler.completeWithSuccess(callback -> {
    }));
    // The reference is taken before the close, to show that an execution framework obtained
    // earlier refuses work afterwards.
    MuleExecutionFramework executionFramework = muleFramework.getExecutionFramework();
    // A successful post shows the listener is serving before the framework is closed.
    post(port, "before");

    muleFramework.close();
    // A fresh framework replaces the closed one, so closeFrameworkAndServer has a framework to
    // close after this test.
    muleFramework = build(EXECUTION);

    assertThrows(ConnectException.class, () -> post(port, "after"));
    IllegalStateException closed = assertThrows(IllegalStateException.class, () -> executionFramework
        .executeOperation(HTTP, operation -> operation.operation("request")));
    // The refusal is thrown at call time with a message saying the framework is not started.
    assertThat(closed.getMessage(), containsString("Mule Framework is not started"));
  }

  @Test
  void toolingModeRefusesExecution() throws Exception {
    try (MuleFramework tooling = build(TOOLING)) {
      // A TOOLING framework has no execution framework and refuses the getter.
      assertThrows(UnsupportedOperationException.class, tooling::getExecutionFramework);
    }
  }

  /**
   * The framework is built from a single plugin coordinate, with no application project. Every
   * configuration the tests use must therefore be created through the helpers below.
   */
  private static MuleFramework build(UsageMode usageMode) {
    return MuleFramework.builder()
        .usageMode(usageMode)
        .fromPlugins(configurer -> configurer.withPlugin("org.mule.connectors", "mule-http-connector",
                                                         new TestConnectorsVersions().getHttpConnectorVersion())
            .buildPlugin())
        .build();
  }

  /**
   * The empty consumer keeps the default connection settings.
   */
  private ConfigurationHandler requestConfig(String name, int port) {
    return requestConfig(name, port, connection -> {
    });
  }

  /**
   * The consumer receives the configurer returned by connectingThrough after host and port are
   * set, so callers can add settings such as TLS on top. basePath "/api/" is prefixed to every
   * request path.
   */
  private ConfigurationHandler requestConfig(String name, int port, Consumer<ConnectionConfigurer> connection) {
    return muleFramework.createExtensionConfiguration(HTTP, "requestConfig", command -> connection
        .accept(command.name(name).withParameter("basePath", "/api/").connectingThrough("requestConnection")
            .withParameter("host", LOOPBACK).withParameter("port", port)));
  }

  /**
   * Builds a listener configuration with default connection settings.
   */
  private ConfigurationHandler listenerConfig(String name, int port) {
    return listenerConfig(name, port, connection -> {
    });
  }

  /**
   * The listener connection binds to loopback on the given port; nothing is listening there until
   * a source is created with this configuration.
   */
  private ConfigurationHandler listenerConfig(String name, int port, Consumer<ConnectionConfigurer> connection) {
    return muleFramework.createExtensionConfiguration(HTTP, "listenerConfig", command -> connection
        .accept(command.name(name).connectingThrough("listenerConnection").withParameter("host", LOOPBACK)
            .withParameter("port", port)));
  }

  /**
   * Refers to the configuration through its handler.
   */
  private CompletableFuture<Result<Object, Object>> executeRequest(ConfigurationHandler config, String method, String path) {
    return muleFramework.getExecutionFramework().executeOperation(HTTP, operation -> operation.operation("request")
        .withConfig(config).withParameter("method", method).withParameter("path", path));
  }

  /**
   * Refers to the configuration by its registered name, which is looked up when the operation is
   * executed.
   */
  private CompletableFuture<Result<Object, Object>> executeRequest(String configName, String method, String path) {
    return muleFramework.getExecutionFramework().executeOperation(HTTP, operation -> operation.operation("request")
        .withConfig(configName).withParameter("method", method).withParameter("path", path));
  }

  /**
   * The listener source serves path "/in". The handler is called once for each received message
   * and must complete it with success or error.
   */
  private SourceHandler createListener(ConfigurationHandler config,
                                       Consumer<SourceResultHandler<String, Map<String, String>>> handler) {
    return muleFramework.getExecutionFramework()
        .createSource(HTTP, source -> source.source("listener").withConfig(config).withParameter("path", "/in"), handler);
  }

  /**
   * The content length is the UTF-8 byte count rather than the string length. Closing the response
   * stream finishes the exchange.
   */
  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream responseBody = exchange.getResponseBody()) {
      responseBody.write(bytes);
    }
  }

  /**
   * Binds an OS-chosen loopback port with a backlog of 1, reads it and closes the socket, so the
   * port is free again when it is returned.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
      return socket.getLocalPort();
    }
  }

  /**
   * Each call uses a new client and blocks until the response arrives; a refused connection
   * surfaces as ConnectException.
   */
  private static HttpResponse<String> post(int port, String body) throws IOException, InterruptedException {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + LOOPBACK + ":" + port + "/in"))
        .POST(BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
  }
}
