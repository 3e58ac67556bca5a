/*
 * Checks the ways a framework can get its Mule services: instances passed in through
 * ServiceConfigurer, discovered services shared across framework instances, an exploded services
 * folder, or a serialized module repository given to the builder factory. Discovered services are
 * held by the singleton builder factory and reused between builds, so each test disposes them
 * afterwards to start the next from a fresh set. The nested classes are the test's own services:
 * one records its start and stop, the other evaluates any expression to its upper-cased text.
 */
package org.mule.framework.artifact.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.ARTIFACT_AST;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.EXECUTION;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyFolder;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyRepository;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.framework.stat.analysis.tests.StaticAnalysisTestCase.getArtifactFolder;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.ServiceConfigurer;
import com.mulesoft.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;
import com.mulesoft.mule.framework.classpath.ModuleRepositoryGenerator;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mule.framework.internal.InternalMuleFramework;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.oauth.api.OAuthService;

@Feature("Mule Framework")
@Story("Services and the builder factory")
@Timeout(3 * 60)
public class ServicesTestCase {

  /**
   * Disposing services on this singleton affects builds made through MuleFramework.builder(), as
   * servicesAreSharedUntilDisposed shows.
   */
  private static final AbstractMuleFrameworkBuilderFactory FACTORY = AbstractMuleFrameworkBuilderFactory.getInstance();

  @AfterEach
  void disposeServices() {
    // Runs after each test so shared services do not carry over into the next one.
    FACTORY.disposeServices();
  }

  @Test
  void ownServicesAreUsedInsteadOfTheDiscoveredOnes() throws Exception {
    List<String> schedulerLifecycle = new ArrayList<>();
    // The scheduler and the expression language factory given here replace the discovered ones for
    // this build.
    try (MuleFramework muleFwk = build(EXECUTION, services -> services
        .withSchedulerService(new OwnSchedulerService(schedulerLifecycle))
        .withExpressionLanguageFactoryService(new OwnExpressionLanguageFactoryService()))) {
      // The own expression language upper-cases the raw expression, so #[vars.x] yields VARS.X
      // instead of a variable lookup.
      assertThat(muleFwk.evaluateExpression("#[vars.x]", BindingContext.builder().build()).getValue(), is("VARS.X"));
      // The registry returns the instance passed in, not a discovered scheduler.
      assertThat(scheduler(muleFwk).getName(), is("own scheduler"));
      // Building the framework started the supplied service.
      assertThat(schedulerLifecycle, contains("start"));
    }
    // Closing the framework also stops a service that was supplied through the configurer.
    assertThat(schedulerLifecycle, contains("start", "stop"));
  }

  @Test
  void toolingAndOAuthServicesAreNoOpsUntilEnabled() throws Exception {
    try (MuleFramework muleFwk = build(TOOLING, services -> {
    })) {
      InternalMuleFramework internal = (InternalMuleFramework) muleFwk;
      // Without enableToolingServices the APIKit and expression metadata services throw
      // UnsupportedOperationException; the APIKit message names the method that enables them.
      assertThat(assertThrows(UnsupportedOperationException.class,
                              () -> internal.getApiKitMetadataService().getApikitMetadataBuilder()).getMessage(),
                 containsString("enableToolingServices()"));
      assertThrows(UnsupportedOperationException.class,
                   () -> internal.getExpressionLanguageMetadataService().getOutputType(null, "#[payload]", null));
      // OAuth stays a no-op service until it is enabled.
      assertThat(oAuthServiceName(internal), is("NoOpOAuthService"));
    }
    // Enabling both replaces the no-op implementations with working ones.
    try (MuleFramework muleFwk = build(TOOLING, services -> services.enableToolingServices().enableOAuthService())) {
      InternalMuleFramework internal = (InternalMuleFramework) muleFwk;
      assertThat(internal.getApiKitMetadataService().getApikitMetadataBuilder(), is(notNullValue()));
      assertThat(oAuthServiceName(internal), is(not("NoOpOAuthService")));
    }
  }

  @Test
  void servicesAreSharedUntilDisposed() throws Exception {
    SchedulerService scheduler;
    try (MuleFramework muleFwk = build(TOOLING, services -> {
    })) {
      // Kept after the framework closes so it can be compared with the next build's scheduler.
      scheduler = scheduler(muleFwk);
    }
    try (MuleFramework muleFwk = build(TOOLING, services -> {
    })) {
      // A second build gets the same scheduler instance, so closing a framework does not dispose
      // the shared services.
      assertThat(scheduler(muleFwk), sameInstance(scheduler));
    }
    FACTORY.disposeServices();
    try (MuleFramework muleFwk = build(TOOLING, services -> {
    })) {
      // After disposal the next build gets a new scheduler.
      assertThat(scheduler(muleFwk), not(sameInstance(scheduler)));
    }
  }

  @Test
  void servicesFromAnExplodedFolder(@TempDir Path temp) throws Exception {
    // A copy of the test repository, from which the exploded services are taken.
    Path repository = copyRepository(temp.resolve("repository"));
    Path services = temp.resolve("services");
    // Only the scheduler and weave services at first, so the build fails and its message names the
    // missing HTTP service.
    copyService(repository, "com/mulesoft/mule/framework", "mule-framework-service-diet-scheduler", services);
    copyService(repository, "com/mulesoft/services", "mule-service-weave-ee", services);
    // Disposed first so the build loads services from the folder instead of reusing the shared
    // ones.
    FACTORY.disposeServices();
    assertThat(assertThrows(FrameworkBuildException.class,
                            () -> build(TOOLING, configurer -> configurer.withExplodedServicesFrom(services)))
        .getMessage(), containsString("mule-service-http-ee"));
    // With the HTTP service added, the same build succeeds.
    copyService(repository, "com/mulesoft/mule/services", "mule-service-http-ee", services);
    try (MuleFramework muleFwk = build(TOOLING, configurer -> configurer.withExplodedServicesFrom(services))) {
      assertThat(scheduler(muleFwk), is(notNullValue()));
    }
    // A folder that does not exist fails with a message saying so.
    assertThat(assertThrows(FrameworkBuildException.class,
                            () -> build(TOOLING, configurer -> configurer.withExplodedServicesFrom(temp.resolve("none"))))
        .getMessage(), containsString("does not exist"));
  }

  @Test
  void builderFromASerializedModuleRepository(@TempDir Path temp) throws Exception {
    ByteArrayOutputStream serialized = new ByteArrayOutputStream();
    // Writes the serialized module repository to memory so it can be fed to FACTORY.create.
    ModuleRepositoryGenerator.generate(serialized);
    // A marker file that only the parent loader can find.
    Files.writeString(temp.resolve("marker.txt"), "parent");
    try (URLClassLoader parent = new URLClassLoader(new URL[] {temp.toUri().toURL()}, getClass().getClassLoader());
        MuleFramework muleFwk = FACTORY.create(parent, new ByteArrayInputStream(serialized.toByteArray()))
            .usageMode(ARTIFACT_AST).fromApplicationProject(getArtifactFolder("apps/test")).build()) {
      // The marker is visible from the execution class loader, so the given parent is in its
      // lookup chain.
      assertThat(muleFwk.onExecutionClassLoader(() -> Thread.currentThread().getContextClassLoader().getResource("marker.txt")),
                 is(notNullValue()));
    }
    // Bytes that are not a serialized module repository are rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
                 () -> FACTORY.create(getClass().getClassLoader(), new ByteArrayInputStream(new byte[] {1, 2, 3})));
  }

  private static MuleFramework build(MuleFramework.UsageMode usageMode, Consumer<ServiceConfigurer> services) {
    // Every build uses apps/test with the given usage mode and service settings.
    return MuleFramework.builder().usageMode(usageMode).fromApplicationProject(getArtifactFolder("apps/test"))
        .withServices(services).build();
  }

  private static void copyService(Path repository, String groupPath, String artifactId, Path services) {
    // In the repository an exploded service lives at
    // group/artifact/1.0.0/artifact-1.0.0-mule-service; it is copied to a folder named after the
    // artifact id.
    copyFolder(repository.resolve(groupPath + "/" + artifactId + "/1.0.0/" + artifactId + "-1.0.0-mule-service"),
               services.resolve(artifactId));
  }

  private static SchedulerService scheduler(MuleFramework muleFwk) {
    // get() assumes the framework's registry holds a SchedulerService.
    return ((InternalMuleFramework) muleFwk).getRegistry().lookupByType(SchedulerService.class).get();
  }

  private static String oAuthServiceName(InternalMuleFramework muleFwk) {
    return muleFwk.getRegistry().lookupByType(OAuthService.class).get().getName();
  }

  /**
   * Writes its lifecycle calls to a list owned by the test, so the test can see when the framework
   * started and stopped it.
   */
  private static class OwnSchedulerService implements SchedulerService, Startable, Stoppable {

    private final List<String> lifecycle;

    OwnSchedulerService(List<String> lifecycle) {
      this.lifecycle = lifecycle;
    }

    @Override
    public String getName() {
      return "own scheduler";
    }

    @Override
    public void start() {
      lifecycle.add("start");
    }

    @Override
    public void stop() {
      lifecycle.add("stop");
    }
  }

  private static class OwnExpressionLanguageFactoryService implements DefaultExpressionLanguageFactoryService {

    @Override
    public String getName() {
      return "own expression language";
    }

    @Override
    public ExpressionLanguage create() {
      // Ignores the binding context and returns the expression text, upper-cased, as a String
      // value.
      return (expression, context) -> new TypedValue<>(expression.toUpperCase(), DataType.fromType(String.class));
    }
  }
}
