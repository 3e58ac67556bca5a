/*
 * Exercises the builder's refresh, which builds a new framework from an existing one plus a
 * callback naming what changed: Mule sources, parsed config documents or compiled Java classes.
 * The tests check that the refreshed instance reflects the change, that a replaced base refuses
 * tooling calls and further refreshes, and that unchanged configuration handlers are reused. They
 * also check which usage modes and builder options refresh accepts. Helpers write a copy of
 * apps/test's test.xml with a chosen flow name and port into a temp folder and build a TOOLING
 * application from it.
 */
package org.mule.framework.artifact.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.ARTIFACT_AST;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.EXECUTION;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyFolder;
import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.framework.stat.analysis.tests.StaticAnalysisTestCase.getArtifactFolder;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mule.framework.internal.InternalMuleFramework;
import org.mule.maven.client.api.model.MavenConfiguration.MavenConfigurationBuilder;
import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

@Feature("Mule Framework")
@Story("Refresh")
@Timeout(3 * 60)
public class RefreshTestCase {

  @Test
  void refreshedFrameworkFollowsTheNewSources(@TempDir Path temp) throws Exception {
    // A listening socket on a free loopback port gives dbConfig something to reach; nothing is
    // read from it.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        MuleFramework base = toolingApplication(configResource(temp, "testFlow", closedPort()))) {
      // Connectivity fails while the config points at the closed port.
      assertThat(base.getToolingFramework().testConnectivity("dbConfig").isValid(), is(false));
      // The changed source renames the flow and points dbConfig at the open socket.
      ConfigResource changed = configResource(temp, "otherFlow", server.getLocalPort());
      try (MuleFramework refreshed =
          MuleFramework.builder().refresh(base, refresh -> refresh.withMuleSources(List.of(changed))).build()) {
        // containsInAnyOrder requires the exact set, so testFlow is gone and otherFlow took its
        // place.
        assertThat(componentNames(refreshed), containsInAnyOrder("dbConfig", "otherFlow"));
        // Connectivity now succeeds, so refresh rebuilt the connection settings from the new
        // source.
        assertThat(refreshed.getToolingFramework().testConnectivity("dbConfig").isValid(), is(true));
        // Once a refresh succeeds, the base rejects tooling calls and a second refresh, each with
        // a message pointing to the new instance.
        assertThat(assertThrows(IllegalStateException.class, base::getToolingFramework).getMessage(),
                   containsString("Use the refreshed instance"));
        assertThat(assertThrows(FrameworkBuildException.class,
                                () -> MuleFramework.builder().refresh(base, refresh -> {
                                }).build()).getMessage(),
                   containsString("Use the refreshed instance"));
      }
    }
  }

  @Test
  void unchangedConfigurationIsKeptAcrossConfigDocuments(@TempDir Path temp) throws Exception {
    // Both configs use the same port, so dbConfig's XML is identical in base and refresh and only
    // the flow name differs.
    int port = closedPort();
    try (MuleFramework base = toolingApplication(configResource(temp, "testFlow", port))) {
      // The base's handler for dbConfig, kept to compare identity after the refresh.
      Object handler = ((InternalMuleFramework) base).getConfigurationHandler("dbConfig").get();
      // Parsed namespace-aware so the elements keep their XML namespaces; the document is keyed as
      // test.xml, the name the base loaded.
      Document document = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(config("otherFlow", port).getBytes(StandardCharsets.UTF_8)));
      try (MuleFramework refreshed = MuleFramework.builder()
          .refresh(base, refresh -> refresh.withConfigDocuments(Map.of("test.xml", document))).build()) {
        assertThat(componentNames(refreshed), containsInAnyOrder("dbConfig", "otherFlow"));
        // The same handler instance shows that a config whose definition did not change is carried
        // over, not rebuilt.
        assertThat(((InternalMuleFramework) refreshed).getConfigurationHandler("dbConfig").get(), sameInstance(handler));
      }
    }
  }

  @Test
  void refreshedFrameworkLoadsTheNewJavaClasses(@TempDir Path temp) throws Exception {
    // Works on a copy so the added source does not alter the shared test project.
    Path project = copyFolder(getArtifactFolder("apps/test"), temp.resolve("project"));
    Path source = project.resolve("src/main/java/org/example/Greeting.java");
    Files.createDirectories(source.getParent());
    // A minimal class; only whether it can be loaded matters.
    Files.writeString(source, "package org.example; public class Greeting {}");
    Path classes = Files.createDirectories(temp.resolve("classes"));
    // Compiled into a separate folder, which is what the refresh is given.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString());
    try (MuleFramework base = MuleFramework.builder().usageMode(TOOLING).fromApplicationProject(project).build()) {
      ClassLoader baseClassLoader = ((InternalMuleFramework) base).getDeployableClassLoader();
      // The base loader cannot find the class, so finding it later must come from the refresh.
      assertThrows(ClassNotFoundException.class, () -> baseClassLoader.loadClass("org.example.Greeting"));
      // withJavaClasses hands the compiled-classes folder to the refreshed deployable class
      // loader.
      try (MuleFramework refreshed = MuleFramework.builder().refresh(base, refresh -> refresh.withJavaClasses(classes)).build()) {
        assertThat(((InternalMuleFramework) refreshed).getDeployableClassLoader().loadClass("org.example.Greeting").getName(),
                   is("org.example.Greeting"));
      }
    }
  }

  @Test
  void refreshedDomainFollowsTheNewSources(@TempDir Path temp) throws Exception {
    // The domain config gets an extra otherConfig element, inserted before the closing domain tag.
    String domainConfig = Files.readString(getArtifactFolder("domains/test-domain/src/main/mule/mule-domain-config.xml"))
        .replace("</domain:mule-domain>", "<http:request-config name=\"otherConfig\"/></domain:mule-domain>");
    Path file = Files.writeString(temp.resolve("mule-domain-config.xml"), domainConfig);
    try (MuleFramework base = MuleFramework.builder().usageMode(TOOLING)
        .fromDomainProject(getArtifactFolder("domains/test-domain")).build()) {
      // The resource name matches the domain's own config file.
      ConfigResource changed = new ConfigResource("mule-domain-config.xml", file.toUri().toURL());
      try (MuleFramework refreshed =
          MuleFramework.builder().refresh(base, refresh -> refresh.withMuleSources(List.of(changed))).build()) {
        // The refreshed domain has exactly the original dbConfig plus the added otherConfig.
        assertThat(componentNames(refreshed), containsInAnyOrder("dbConfig", "otherConfig"));
      }
    }
  }

  @Test
  void refreshedExecutionFrameworkStillExecutes() throws Exception {
    // Resources close in reverse order, so the refreshed instance closes before the base.
    try (MuleFramework base = MuleFramework.builder().usageMode(EXECUTION)
        .fromApplicationProject(getArtifactFolder("apps/test")).build();
        MuleFramework refreshed = MuleFramework.builder().refresh(base, refresh -> {
        }).build()) {
      // An empty refresh callback changes nothing, yet it must still yield a working execution
      // framework.
      assertThat(refreshed.getExecutionFramework(), is(notNullValue()));
    }
  }

  @Test
  void refreshRefusesWhatItCannotRefresh() throws Exception {
    // An ARTIFACT_AST instance cannot be refreshed; refresh throws straight away, before build is
    // reached.
    try (MuleFramework staticAnalysis = MuleFramework.builder().usageMode(ARTIFACT_AST)
        .fromApplicationProject(getArtifactFolder("apps/test")).build()) {
      assertThrows(IllegalArgumentException.class, () -> MuleFramework.builder().refresh(staticAnalysis, refresh -> {
      }));
    }
    try (MuleFramework base = MuleFramework.builder().usageMode(TOOLING)
        .fromApplicationProject(getArtifactFolder("apps/test")).build()) {
      // Setting a Maven configuration on a refreshing builder is rejected when build runs.
      FrameworkBuildException e = assertThrows(FrameworkBuildException.class, () -> MuleFramework.builder()
          .withMavenConfiguration(new MavenConfigurationBuilder().offlineMode(true).build())
          .refresh(base, refresh -> {
          }).build());
      assertThat(e.getMessage(), containsString("'mavenConfiguration' not supported for refreshed instances"));
      // A refresh that failed to build leaves the base usable.
      assertThat(base.getToolingFramework(), is(notNullValue()));
    }
  }

  private static MuleFramework toolingApplication(ConfigResource config) {
    // Builds apps/test with the given resource as its Mule sources.
    return MuleFramework.builder().usageMode(TOOLING)
        .fromApplicationProject(getArtifactFolder("apps/test"),
                                application -> application.withConfigurations().withMuleSources(List.of(config)))
        .build();
  }

  private static ConfigResource configResource(Path folder, String flowName, int port) throws Exception {
    // Each call gets its own temp subfolder, so several files named test.xml can exist under one
    // folder.
    Path file = Files.writeString(Files.createTempDirectory(folder, "config").resolve("test.xml"), config(flowName, port));
    return new ConfigResource("test.xml", file.toUri().toURL());
  }

  private static String config(String flowName, int port) throws Exception {
    return Files.readString(getArtifactFolder("apps/test/src/main/mule/test.xml"))
        .replace("host=\"localhost\" port=\"8081\"", "host=\"127.0.0.1\" port=\"" + port + "\"")
        .replace("testFlow", flowName);
  }

  private static int closedPort() throws Exception {
    // Port zero asks for a free port; closing the socket at once leaves a port number with nothing
    // listening on it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  private static List<String> componentNames(MuleFramework muleFramework) {
    // Collects the ids of the top-level components; get() throws for a component without an id.
    return muleFramework.getArtifactAst().get().topLevelComponentsStream()
        .map(component -> component.getComponentId().get()).collect(toList());
  }
}
