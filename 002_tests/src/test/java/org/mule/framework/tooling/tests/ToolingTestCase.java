/*
 * Tests the tooling features of MuleFramework in TOOLING mode against the "apps/tooling" project.
 * They cover connectivity testing, metadata keys and type resolution through a counting metadata
 * storage, type propagation along flows, value providers, sample data, expression bindings and
 * icons. A loopback HttpServer shared by the class answers "/api/orders" with an Allow header
 * listing GET, HEAD and DELETE, and sends a JSON body only for GET. The server.port deployment
 * property points the project's configurations at it. Once per class, the HTTP plugin folder is
 * packed into a jar inside a copied repository, and the repository system property is switched to
 * that copy, then restored afterwards. Each test builds a fresh framework and reads the HTTP
 * extension and its request operation.
 */
package org.mule.framework.tooling.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.REPOSITORY_PROPERTY;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyRepository;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.framework.stat.analysis.tests.StaticAnalysisTestCase.getArtifactFolder;
import static org.mule.runtime.api.metadata.resolving.FailureCode.INVALID_METADATA_KEY;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.ServiceConfigurer;
import com.mulesoft.mule.framework.api.builder.FrameworkDeployableArtifactConfigurer;
import com.mulesoft.mule.framework.api.tooling.MuleToolingFramework;
import com.mulesoft.mule.framework.api.tooling.type.propagation.BaseTypePropagationRequest;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationResult;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypedChainComponent;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorageId;
import com.mulesoft.mule.framework.api.tooling.type.resolution.TypeResolutionSession;
import com.sun.net.httpserver.HttpServer;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.VoidType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.sampledata.SampleDataResult;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.api.value.ValueResult;
import org.mule.runtime.ast.api.ComponentAst;

@Feature("Mule Framework")
@Story("Tooling")
@Timeout(3 * 60)
public class ToolingTestCase {

  /**
   * The plugin folder inside the repository; adding ".jar" gives the jar that is packed next to it
   * in the copied repository.
   */
  private static final String PLUGIN = "org/mule/connectors/mule-http-connector/1.9.0/mule-http-connector-1.9.0-mule-plugin";

  private static HttpServer server;
  /**
   * Holds the original repository property value, so that stopServer can put it back.
   */
  private static String repository;

  /**
   * One storage per test instance. The computation count tells a stored answer, which leaves the
   * count unchanged, from a fresh computation, which adds one.
   */
  private final CountingMetadataStorage metadataStorage = new CountingMetadataStorage();
  private MuleFramework muleFramework;
  private MuleToolingFramework tooling;
  private ExtensionModel http;
  private OperationModel request;

  @BeforeAll
  static void startServerAndPackPlugin(@TempDir Path packedRepository) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/orders", exchange -> {
      byte[] body = "{\"id\": 1}".getBytes(UTF_8);
      // For HEAD the response length is -1, which the JDK server treats as no body; GET gets the
      // JSON with its exact byte length.
      boolean get = exchange.getRequestMethod().equals("GET");
      // The tests expect these methods, in this order, as the metadata keys and as the provided
      // values of the method parameter.
      exchange.getResponseHeaders().add("Allow", "GET, HEAD, DELETE");
      exchange.sendResponseHeaders(200, get ? body.length : -1);
      if (get) {
        exchange.getResponseBody().write(body);
      }
      // Closing the exchange ends the response, because the handler does not close the body stream
      // on the HEAD path.
      exchange.close();
    });
    server.start();
    // a Maven repository holds plugins as jars: the icons are read from the plugin's jar
    repository = System.getProperty(REPOSITORY_PROPERTY);
    copyRepository(packedRepository);
    Path plugin = Path.of(repository, PLUGIN);
    // Entry names are taken relative to the plugin folder, so META-INF sits at the jar root, and
    // backslashes become zip separators on Windows.
    try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(packedRepository.resolve(PLUGIN + ".jar")));
        Stream<Path> files = Files.walk(plugin)) {
      // Casting the method reference to Iterable lets a for-each loop walk the stream, so
      // IOException from readAllBytes can propagate; a forEach lambda would not allow it.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        jar.putNextEntry(new ZipEntry(plugin.relativize(file).toString().replace('\\', '/')));
        jar.write(Files.readAllBytes(file));
      }
    }
    // From here on, builds resolve the plugin from the copy that holds the jar.
    System.setProperty(REPOSITORY_PROPERTY, packedRepository.toString());
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
    System.setProperty(REPOSITORY_PROPERTY, repository);
  }

  @BeforeEach
  void buildFramework() {
    // Tooling services and the counting storage are enabled, and server.port directs the project's
    // configurations at the shared server.
    muleFramework = MuleFramework.builder()
        .usageMode(TOOLING)
        .withServices(ServiceConfigurer::enableToolingServices)
        .withMetadataStorage(metadataStorage)
        .withDeploymentProperties(Map.of("server.port", String.valueOf(server.getAddress().getPort())))
        .fromApplicationProject(getArtifactFolder("apps/tooling"), FrameworkDeployableArtifactConfigurer::withConfigurations)
        .build();
    tooling = muleFramework.getToolingFramework();
    http = muleFramework.getExtensionModel("HTTP").get();
    // get(0) takes the first operation of requestConfig. The tests rely on it being the request
    // operation, with method and path parameters.
    request = http.getConfigurationModel("requestConfig").get().getOperationModels().get(0);
  }

  @AfterEach
  void closeFramework() throws Exception {
    // Every test gets a fresh framework; the storage is fresh too, since JUnit creates a new
    // instance for each test.
    muleFramework.close();
  }

  @Test
  void connectivityOfConfigurations() {
    assertThat(tooling.testConnectivity("serverConfig").isValid(), is(true));
    ConnectionValidationResult unreachable = tooling.testConnectivity("unreachableConfig");
    assertThat(unreachable.isValid(), is(false));
    // unreachableConfig points at port 1, where nothing listens, so the result is invalid rather
    // than an exception.
    assertThat(unreachable.getMessage(), containsString("Cannot connect to http://127.0.0.1:1"));
    UnsupportedOperationException unsupported =
        assertThrows(UnsupportedOperationException.class, () -> tooling.testConnectivity("listenerConfig"));
    assertThat(unsupported.getMessage(), is("Connectivity testing is not supported on config 'listenerConfig'"));
    IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> tooling.testConnectivity("missing"));
    assertThat(unknown.getMessage(), is("No config with name 'missing' is registered on this instance"));
  }

  @Test
  void connectivityOfParameterization() {
    // Connectivity is tested from a bare parameterization of the first connection provider,
    // without any named configuration.
    ConnectionProviderModel connection = http.getConfigurationModel("requestConfig").get().getConnectionProviders().get(0);
    assertThat(tooling.testConnectivity(http, ComponentParameterization.builder(connection)
        .withParameter("host", "127.0.0.1").withParameter("port", server.getAddress().getPort()).build()).isValid(), is(true));
  }

  @Test
  void typeResolutionIsStoredUntilEvicted() throws Exception {
    TypeResolutionSession session = tooling.createTypeResolutionSession(http, request);
    ComponentParameterization<OperationModel> parameterization = requestParameterization("HEAD", "/orders");
    // The head component gives the type override key for the resolutions below.
    ComponentAst head = component("headFlow/processors/0");

    // The keys come grouped by the "request" category, in the order the server lists them.
    assertThat(session.getMetadataKeys(parameterization, "serverConfig").get().keysByCategory().get("request").stream()
        .map(MetadataKey::getId).collect(toList()), contains("GET", "HEAD", "DELETE"));
    // Snapshot of the count; a repeated call answered from the storage leaves it unchanged.
    int keysComputations = metadataStorage.computations.get();
    session.getMetadataKeys(parameterization, "serverConfig");
    assertThat(metadataStorage.computations.get(), is(keysComputations));
    MetadataResult<ComponentMetadataTypesDescriptor> types =
        session.resolveComponentTypes(parameterization, "serverConfig", session.createTypeOverrideKey(head));
    // HEAD responses carry no body, so the output type is Void.
    assertThat(types.get().getOutputMetadata().get(), instanceOf(VoidType.class));
    int computations = metadataStorage.computations.get();
    session.resolveComponentTypes(parameterization, "serverConfig", session.createTypeOverrideKey(head));
    assertThat(metadataStorage.computations.get(), is(computations));

    // true here means entries were removed. The next resolution must then compute again, which
    // raises the count by exactly one.
    assertThat(tooling.evictFromMetadataStorage("serverConfig"), is(true));
    session.resolveComponentTypes(parameterization, "serverConfig", session.createTypeOverrideKey(head));
    assertThat(metadataStorage.computations.get(), is(computations + 1));
    // false because no entry was stored for unreachableConfig.
    assertThat(tooling.evictFromMetadataStorage("unreachableConfig"), is(false));
  }

  @Test
  void typeOverrideFromTypesCatalog() throws Exception {
    TypeResolutionSession session = tooling.createTypeResolutionSession(http, request);
    MetadataResult<ComponentMetadataTypesDescriptor> types =
        session.resolveComponentTypes(requestParameterization("GET", "/orders"), "serverConfig",
                                      session.createTypeOverrideKey(component("toolingFlow/processors/1")));
    // The override from processor 1 of toolingFlow gives an open object with exactly these three
    // fields.
    assertThat(fieldNames(types.get().getOutputMetadata().get()), containsInAnyOrder("id", "item", "lines"));
    assertThat(((ObjectType) types.get().getOutputMetadata().get()).isOpen(), is(true));
    // The "/shifts" resolution uses the override of headFlow's processor 1. Its Sheet1 field holds
    // an array of objects with badge and shift.
    ObjectType shifts = (ObjectType) session.resolveComponentTypes(requestParameterization("GET", "/shifts"), "serverConfig",
        session.createTypeOverrideKey(component("headFlow/processors/1"))).get().getOutputMetadata().get();
    assertThat(fieldNames(((ArrayType) shifts.getFieldByName("Sheet1").get().getValue()).getType()), contains("badge", "shift"));
    // the route's declared input variable, typed by a schema whose element contains itself
    TypePropagationResult treeResult = tooling.createTypePropagationSession()
        .resolveAndPropagateTypes(new BaseTypePropagationRequest(component("treeFlow").getLocation())).get();
    ObjectType tree = (ObjectType) typed(treeResult, "treeFlow/processors/0/route/0/processors/0").getVarsInScopeTypes()
        .get("tree").getType();
    assertThat(fieldNames(tree), contains("node"));
    // The recursive element ends up as a node field whose type again has "@label" and "node".
    assertThat(fieldNames(tree.getFieldByName("node").get().getValue()), containsInAnyOrder("@label", "node"));
  }

  @Test
  void metadataKeyFromParts() throws Exception {
    TypeResolutionSession session = tooling.createTypeResolutionSession(http, request);
    ComponentAst head = component("headFlow/processors/0");
    // The literal expression #['HEAD'] resolves like the plain value HEAD, giving Void, while GET
    // gives String.
    assertThat(session.resolveComponentTypes(requestParameterization("#['HEAD']", "/orders"), "serverConfig",
                                             session.createTypeOverrideKey(head))
        .get().getOutputMetadata().get(), instanceOf(VoidType.class));
    assertThat(session.resolveComponentTypes(requestParameterization("GET", "/orders"), "serverConfig",
                                             session.createTypeOverrideKey(head))
        .get().getOutputMetadata().get(), instanceOf(StringType.class));

    // With path absent, resolution fails with a message naming the missing key part. With only
    // path given, it succeeds.
    MetadataResult<ComponentMetadataTypesDescriptor> missingPart = session.resolveComponentTypes(
        ComponentParameterization.builder(request).withParameter("method", "GET").build(), "serverConfig",
        session.createTypeOverrideKey(head));
    assertThat(missingPart.isSuccess(), is(false));
    assertThat(missingPart.getFailures().get(0).getMessage(), is("Missing metadata key parts [path] of component 'request'"));
    assertThat(session.resolveComponentTypes(ComponentParameterization.builder(request).withParameter("path", "/orders").build(),
                                             "serverConfig", session.createTypeOverrideKey(head))
        .get().getOutputMetadata().get(), instanceOf(StringType.class));
    // A key part depending on vars fails with INVALID_METADATA_KEY, reported in the result rather
    // than thrown.
    MetadataResult<ComponentMetadataTypesDescriptor> expressionPart = session.resolveComponentTypes(
        requestParameterization("#[vars.method]", "/orders"), "serverConfig", session.createTypeOverrideKey(head));
    assertThat(expressionPart.getFailures().get(0).getFailureCode(), is(INVALID_METADATA_KEY));
  }

  @Test
  void typeResolutionRefusals() {
    TypeResolutionSession session = tooling.createTypeResolutionSession(http, request);
    // The first operation of the "mule" extension; a parameterization built for it does not match
    // the session's request model.
    OperationModel logger = muleFramework.getExtensionModel("mule").get().getOperationModels().get(0);
    IllegalArgumentException otherModel = assertThrows(IllegalArgumentException.class, () -> session
        .getMetadataKeys(ComponentParameterization.builder(logger).build(), "serverConfig"));
    assertThat(otherModel.getMessage(), containsString("points to a ComponentModel different than the one supplied"));
    // After close, every call on the session is refused with IllegalStateException.
    session.close();
    IllegalStateException closed = assertThrows(IllegalStateException.class, () -> session
        .getMetadataKeys(requestParameterization("GET", "/orders"), "serverConfig"));
    assertThat(closed.getMessage(), is("DietTypeResolutionSession is closed"));
  }

  @Test
  void typePropagation() throws Exception {
    // Propagation starts from toolingFlow. The asserts then read per-location results for
    // processors, nested route and scope processors, and the error handler.
    TypePropagationResult result = tooling.createTypePropagationSession()
        .resolveAndPropagateTypes(new BaseTypePropagationRequest(component("toolingFlow").getLocation())).get();
    assertThat(result.isValid(), is(true));
    assertThat(payload(result, "toolingFlow/processors/0"), instanceOf(StringType.class));
    assertThat(payload(result, "toolingFlow/processors/1"), instanceOf(ObjectType.class));
    assertThat(typed(result, "toolingFlow/processors/3").getVarsInScopeTypes().get("count").getType(),
               instanceOf(NumberType.class));
    // Inside the route, only the variable count is in scope.
    assertThat(typed(result, "toolingFlow/processors/3/route/1/processors/0").getVarsInScopeTypes().keySet(), contains("count"));
    assertThat(fieldNames(payload(result, "toolingFlow/processors/3")), containsInAnyOrder("id", "item", "lines"));
    assertThat(typed(result, "toolingFlow/processors/3").getOutputVarTypes().keySet(), containsInAnyOrder("count", "size"));
    // The scope's inner processor sees counter and rootMessage besides count.
    assertThat(typed(result, "toolingFlow/processors/4/processors/0").getVarsInScopeTypes().keySet(),
               hasItems("counter", "rootMessage", "count"));
    assertThat(payload(result, "toolingFlow/processors/4/processors/0"), instanceOf(StringType.class));
    assertThat(fieldNames(payload(result, "toolingFlow/processors/4")), containsInAnyOrder("id", "item", "lines"));
    ArrayType customers = (ArrayType) payload(result, "toolingFlow/processors/5/processors/0");
    assertThat(fieldNames(customers.getType()), containsInAnyOrder("name", "age"));
    // The scope's payload equals the payload of its last inner processor.
    assertThat(payload(result, "toolingFlow/processors/5"), is(customers));
    assertThat(payload(result, "toolingFlow/errorHandler/0/processors/0"), instanceOf(ObjectType.class));
  }

  @Test
  void valuesOfMethod() {
    ValueResult values = tooling.createValueProviderSession(http, request)
        .resolveValues("method", requestParameterization("GET", "/orders"), "serverConfig");
    // The provided values follow the server's Allow header.
    assertThat(values.getValues().stream().map(Value::getId).collect(toList()), contains("GET", "HEAD", "DELETE"));
    // A parameter without a value provider gives a failure inside the result, not an exception.
    ValueResult unknownProvider = tooling.createValueProviderSession(http, request)
        .resolveValues("path", requestParameterization("GET", "/orders"), "serverConfig");
    assertThat(unknownProvider.getFailure().get().getMessage(), containsString("No value provider named 'path' in 'request'"));
  }

  @Test
  void sampleDataOfRequest() {
    SampleDataResult sampleData = tooling.createSampleDataSession(http)
        .getSampleData(requestParameterization("GET", "/orders"), "serverConfig");
    assertThat(sampleData.getSampleData().get().getPayload().getValue(), is("{\"id\": 1}"));
    // An unreachable configuration gives an unsuccessful result instead of throwing.
    assertThat(tooling.createSampleDataSession(http).getSampleData(requestParameterization("GET", "/orders"),
                                                                   "unreachableConfig")
        .isSuccess(), is(false));
  }

  @Test
  void bindings() {
    assertThat(tooling.getGlobalBindings().keySet(), hasItems("p", "payload", "vars", "error"));
    // Global binding names appear without the "Mule::" prefix.
    assertThat(tooling.getGlobalBindings().keySet(), not(hasItems("Mule::p")));
    // contains requires this to be the only module binding.
    assertThat(tooling.getModuleBindings().keySet(), contains("Http::encodeQueryParams"));
  }

  @Test
  void icons() throws Exception {
    // The bytes read from the unpacked plugin folder must equal what the tooling reads from the
    // packed jar.
    byte[] icon = Files.readAllBytes(Path.of(repository, PLUGIN, "META-INF/mule-artifact/icon.svg"));
    assertThat(tooling.getIconsFor(http).getIcon().get(), is(icon));
    // The "mule" extension model carries no artifact coordinates, so its icons cannot be located.
    MuleRuntimeException noCoordinates = assertThrows(MuleRuntimeException.class,
                                                      () -> tooling.getIconsFor(muleFramework.getExtensionModel("mule").get()));
    assertThat(noCoordinates.getMessage(), containsString("ArtifactCoordinates not present in the ExtensionModel"));
  }

  private ComponentParameterization<OperationModel> requestParameterization(String method, String path) {
    // Sets both parts of the metadata key, method and path.
    return ComponentParameterization.builder(request).withParameter("method", method).withParameter("path", path).build();
  }

  private ComponentAst component(String location) {
    // Searches the whole AST by location string; get fails the test if no component matches.
    return muleFramework.getArtifactAst().get().recursiveStream()
        .filter(component -> component.getLocation().getLocation().equals(location)).findFirst().get();
  }

  private static List<String> fieldNames(MetadataType objectType) {
    // The cast fails with ClassCastException if the type is not an object. Only the local part of
    // each field name is kept.
    return ((ObjectType) objectType).getFields().stream().map(field -> field.getKey().getName().getLocalPart()).collect(toList());
  }

  private static TypedChainComponent typed(TypePropagationResult result, String location) {
    // Takes the first propagation result at that location; get fails the test if none exists.
    return result.getComponentPropagationResults().filter(each -> each.getLocation().getLocation().equals(location))
        .findFirst().get().getTypedChainComponent();
  }

  private static MetadataType payload(TypePropagationResult result, String location) {
    return typed(result, location).getPayloadType().getType();
  }

  // keeps serialized copies of the ids, as a persistent storage does
  private static class CountingMetadataStorage implements MetadataStorage {

    /**
     * A plain HashMap; every method is synchronized, which guards it.
     */
    private final Map<MetadataStorageId, Serializable> entries = new HashMap<>();
    /**
     * Counts only the computeIfAbsent calls that had to compute.
     */
    private final AtomicInteger computations = new AtomicInteger();

    @Override
    public synchronized void put(MetadataStorageId metadataStorageId, Serializable keyData) {
      // SerializationUtils.clone deep-copies the id through serialization, so the stored key no
      // longer shares state with the caller's object.
      entries.put(SerializationUtils.clone(metadataStorageId), keyData);
    }

    @Override
    public synchronized void putAll(Map<? extends MetadataStorageId, ? extends Serializable> map) {
      // Keys here are stored as given, without cloning, and nothing is counted.
      entries.putAll(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Serializable> Optional<T> get(MetadataStorageId metadataStorageId) {
      // Unchecked cast: a caller expecting another type gets a ClassCastException where it uses
      // the value.
      return Optional.ofNullable((T) entries.get(metadataStorageId));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Serializable> T computeIfAbsent(MetadataStorageId key,
                                                                   MetadataStorageValueResolver mappingFunction)
        throws MetadataResolvingException, ConnectionException {
      // Only a miss counts and computes. If compute throws, nothing is stored, but the count has
      // already risen.
      if (!entries.containsKey(key)) {
        computations.incrementAndGet();
        entries.put(SerializationUtils.clone(key), mappingFunction.compute(key));
      }
      // The lookup with the original key finds the cloned one only if MetadataStorageId equality
      // holds across serialization.
      return (T) entries.get(key);
    }

    @Override
    public synchronized boolean evictGroup(String group) {
      // Removes every id in the group and answers true only if at least one was removed.
      return entries.keySet().removeIf(id -> id.getGroup().equals(group));
    }
  }
}
