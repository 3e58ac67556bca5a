/*
 * Checks that a MuleFramework built for static analysis exposes only what its usage mode allows.
 * EXTENSION_MODELS yields extension models alone, while ARTIFACT_AST also yields an artifact AST
 * and its config components, and both modes reject the tooling and execution frameworks with
 * UnsupportedOperationException. Each test opens the framework in try-with-resources, so it is
 * closed after its assertions. Artifacts are read from test classpath folders through
 * getArtifactFolder. getArtifactAst builds a short-lived framework from an application project and
 * wraps its configs in a minimal TestArtifactAst, which the from-plugins test then supplies as a
 * provided AST.
 */
package org.mule.framework.stat.analysis.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.ARTIFACT_AST;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.EXTENSION_MODELS;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.getDomainBundleDescriptor;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.MuleFramework.Builder;
import com.mulesoft.mule.framework.api.builder.FrameworkDeployableArtifactConfigurer;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;
import com.mulesoft.mule.framework.test.util.maven.MavenTestUtils;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mule.framework.integration.tests.utils.TestConnectorsVersions;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ArtifactType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ImportedResource;
import org.mule.runtime.ast.api.util.BaseArtifactAst;

@Feature("Mule Framework")
@Story("Usage mode")
@Timeout(3 * 60)
@RestoreSystemProperties
public class StaticAnalysisTestCase {

  private static final TestConnectorsVersions TEST_CONNECTORS_VERSIONS = new TestConnectorsVersions();
  /**
   * Built once and reused both to select the plugin and to look up its extension model by
   * coordinates.
   */
  private static final ArtifactCoordinates HTTP_CONNECTOR_COORDINATES = getArtifactCoordinates("org.mule.connectors",
                                                                                              "mule-http-connector",
                                                                                              TEST_CONNECTORS_VERSIONS
                                                                                                  .getHttpConnectorVersion());

  @BeforeEach
  void configureStaticAnalysisProperties() {
    // Runs before every test, so each builder below is created after the static analysis BOM has
    // been configured.
    MuleFramework.configureForStaticAnalysisBom();
  }

  @Test
  void extensionModelsMode() throws Exception {
    // Only the HTTP plugin is declared here; no application project or AST is given.
    try (MuleFramework muleFwk = MuleFramework.builder()
        .usageMode(EXTENSION_MODELS)
        .fromPlugins(applicationConfigurer -> applicationConfigurer
            .withPlugin(HTTP_CONNECTOR_COORDINATES.getGroupId(), HTTP_CONNECTOR_COORDINATES.getArtifactId(),
                        HTTP_CONNECTOR_COORDINATES.getVersion())
            .buildPlugin())
        .build()) {
      // Looks the model up by coordinates, whereas the from-plugins AST test looks it up by the
      // extension name.
      final Optional<ExtensionModel> httpExtensionModel = muleFwk.getExtensionModel(HTTP_CONNECTOR_COORDINATES);
      assertThat(httpExtensionModel.isPresent(), is(true));
      // In this mode getArtifactAst throws instead of returning an empty Optional.
      assertThrows(UnsupportedOperationException.class, muleFwk::getArtifactAst);
      assertThrows(UnsupportedOperationException.class, muleFwk::getToolingFramework);
      assertThrows(UnsupportedOperationException.class, muleFwk::getExecutionFramework);
    }
  }

  @Test
  void staticAnalysisMode() throws Exception {
    try (MuleFramework muleFwk = MuleFramework.builder()
        .usageMode(ARTIFACT_AST)
        .fromApplicationProject(getArtifactFolder("apps/test"))
        .build()) {
      assertThat(muleFwk.getExtensionModels(), is(not(empty())));
      assertThat(muleFwk.getArtifactAst().isPresent(), is(true));
      // Maps each config to its location string; contains passes only if the list is exactly one
      // element, "dbConfig".
      assertThat(muleFwk.getConfigsAst().map(cfg -> cfg.getLocation().getLocation()).collect(Collectors.toList()),
                 contains("dbConfig"));
      assertThrows(UnsupportedOperationException.class, muleFwk::getToolingFramework);
      assertThrows(UnsupportedOperationException.class, muleFwk::getExecutionFramework);
    }
  }

  @Test
  void domainStaticAnalysisMode() throws Exception {
    // Same expectations as the application case, but the configs are read from a domain project
    // folder.
    try (MuleFramework muleFwk = MuleFramework.builder()
        .usageMode(ARTIFACT_AST)
        .fromDomainProject(getArtifactFolder("domains/test"))
        .build()) {
      assertThat(muleFwk.getExtensionModels(), is(not(empty())));
      assertThat(muleFwk.getArtifactAst().isPresent(), is(true));
      assertThat(muleFwk.getConfigsAst().map(cfg -> cfg.getLocation().getLocation()).collect(Collectors.toList()),
                 contains("dbConfig"));
      assertThrows(UnsupportedOperationException.class, muleFwk::getToolingFramework);
      assertThrows(UnsupportedOperationException.class, muleFwk::getExecutionFramework);
    }
  }

  @Test
  void staticAnalysisModeWithinDomain() throws Exception {
    // The application's domain is provided through a callback that builds a second framework from
    // a packaged domain.
    try (MuleFramework muleFwk = MuleFramework.builder()
        .usageMode(ARTIFACT_AST)
        .fromApplicationProject(getArtifactFolder("apps/test-with-domain"),
                                faConfig -> faConfig
                                .withDomain(dom -> {
                                  // Installs the domain project folder as a Maven artifact and
                                  // uses the returned file as the packaged domain.
                                  File domainFile =
                                      MavenTestUtils.installMavenArtifact(getArtifactFolder("domains/test-domain").toString(),
                                                                          getDomainBundleDescriptor("test-domain"));
                                  return MuleFramework.builder()
                                      .usageMode(ARTIFACT_AST)
                                      .fromPackagedDomain(domainFile.toPath())
                                      .build();
                                }))
        .build()) {
      assertThat(muleFwk.getExtensionModels(), is(not(empty())));
      assertThat(muleFwk.getArtifactAst().isPresent(), is(true));
      // The domain's AST has to appear as the parent of the application's AST for this to hold.
      assertThat(muleFwk.getArtifactAst().get().getParent().isPresent(), is(true));
      assertThat(muleFwk.getConfigsAst().map(cfg -> cfg.getLocation().getLocation()).collect(Collectors.toList()),
                 contains("dbConfig"));
      assertThrows(UnsupportedOperationException.class, muleFwk::getToolingFramework);
      assertThrows(UnsupportedOperationException.class, muleFwk::getExecutionFramework);
    }
  }

  @Test
  void staticAnalysisModeFromPluginsNotAllowedWithoutProvidedAst() {
    // build is not called yet; the builder is kept so assertThrows can invoke build and capture
    // the failure.
    final Builder builder = MuleFramework.builder()
        .usageMode(ARTIFACT_AST)
        .fromPlugins(applicationConfigurer -> applicationConfigurer
            .withPlugin(HTTP_CONNECTOR_COORDINATES.getGroupId(), HTTP_CONNECTOR_COORDINATES.getArtifactId(),
                        HTTP_CONNECTOR_COORDINATES.getVersion())
            .buildPlugin());
    final FrameworkBuildException thrown =
        assertThrows(FrameworkBuildException.class, builder::build);
    // The builder wraps the underlying IllegalStateException, and the next assertion shows that
    // its message is carried into the wrapper.
    assertThat(thrown.getCause(), instanceOf(IllegalStateException.class));
    assertThat(thrown.getMessage(),
               containsString("No artifact AST can be created when creating the Mule Framework from plugins, it must be provided."));
  }

  @Test
  void staticAnalysisModeFromPlugins() throws Exception {
    // The AST is built first from the application project, then handed to a plugins-only
    // framework, which cannot create one on its own.
    final ArtifactAst artifactAst = getArtifactAst("apps/test");
    try (MuleFramework muleFwk = MuleFramework.builder()
        .usageMode(ARTIFACT_AST)
        .fromPlugins(applicationConfigurer -> applicationConfigurer
            .withPlugin(HTTP_CONNECTOR_COORDINATES.getGroupId(), HTTP_CONNECTOR_COORDINATES.getArtifactId(),
                        HTTP_CONNECTOR_COORDINATES.getVersion())
            .buildPlugin()
            .withConfigurations(configurationsCreationConfigurer -> configurationsCreationConfigurer
                .fromArtifactAst(artifactAst)))
        .build()) {
      // Lookup by the extension name "HTTP" rather than by coordinates.
      final Optional<ExtensionModel> httpExtensionModel = muleFwk.getExtensionModel("HTTP");
      assertThat(httpExtensionModel.isPresent(), is(true));
      assertThat(muleFwk.getArtifactAst().isPresent(), is(true));
      assertThat(muleFwk.getConfigsAst().map(cfg -> cfg.getLocation().getLocation()).collect(Collectors.toList()),
                 contains("dbConfig"));
      assertThrows(UnsupportedOperationException.class, muleFwk::getToolingFramework);
      assertThrows(UnsupportedOperationException.class, muleFwk::getExecutionFramework);
    }
  }

  /**
   * Returns an anonymous ArtifactCoordinates whose getters return exactly the arguments given.
   */
  private static ArtifactCoordinates getArtifactCoordinates(String groupId, String artifactId, String version) {
    return new ArtifactCoordinates() {

      @Override
      public String getGroupId() {
        return groupId;
      }

      @Override
      public String getArtifactId() {
        return artifactId;
      }

      @Override
      public String getVersion() {
        return version;
      }
    };
  }

  /**
   * Resolves a classpath resource folder to a filesystem Path; a resource that does not exist
   * makes getResource return null, and the toURI call then throws NullPointerException.
   */
  public static Path getArtifactFolder(String artifactPath) {
    try {
      return Paths.get(StaticAnalysisTestCase.class.getClassLoader().getResource(artifactPath)
          .toURI());
    } catch (URISyntaxException e) {
      // The checked exception is wrapped in an unchecked one so callers, including lambdas, need
      // no throws clause.
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Builds a framework only to collect its config components; the framework is closed on return,
   * while the collected list lives on inside the returned AST.
   */
  public static ArtifactAst getArtifactAst(String appPath) {
    try (MuleFramework muleFwk = MuleFramework.builder()
        .usageMode(ARTIFACT_AST)
        .fromApplicationProject(getArtifactFolder(appPath), FrameworkDeployableArtifactConfigurer::withConfigurations)
        .build()) {
      // The stream must be collected into a list before the try block closes the framework.
      return new TestArtifactAst(muleFwk.getConfigsAst().collect(toList()));
    } catch (Exception e) {
      // Any failure, including one thrown while closing the framework, is rethrown with the
      // application path in the message.
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(format("Failed to create AST for '%s'", appPath)), e);
    }
  }

  /**
   * Minimal AST whose top-level components are just the given configs; the artifact name is fixed,
   * there is no parent, and the artifact type, dependencies and imported resources are all null.
   */
  private static class TestArtifactAst extends BaseArtifactAst {

    /**
     * Stored as passed, without copying, and returned as is by topLevelComponents.
     */
    private final List<ComponentAst> configs;

    public TestArtifactAst(List<ComponentAst> configs) {
      this.configs = configs;
    }

    @Override
    public String getArtifactName() {
      return "Test Artifact AST";
    }

    @Override
    public ArtifactType getArtifactType() {
      return null;
    }

    @Override
    public Set<ExtensionModel> dependencies() {
      return null;
    }

    @Override
    public Optional<ArtifactAst> getParent() {
      // An empty parent makes this AST stand alone, unlike the application built within a domain
      // above.
      return Optional.empty();
    }

    @Override
    public List<ComponentAst> topLevelComponents() {
      return configs;
    }

    @Override
    public void updatePropertiesResolver(UnaryOperator<String> newPropertiesResolver) {
    }

    @Override
    public Collection<ImportedResource> getImportedResources() {
      return null;
    }
  }

}
