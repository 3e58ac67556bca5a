/*
 * Checks the XML schemas that a MuleFramework built in ARTIFACT_AST mode reports through its
 * XmlDslInfo. Each test builds the framework inside try-with-resources so that it is closed even
 * when an assertion fails. The tests then compare schema file names or schema content through the
 * two helpers at the end. An application project gets the core schemas without the domain ones,
 * and a domain project keeps them. A plugin's own schema mapping file decides which schema content
 * an extension gets. An element that no extension declares fails the build unless DSL validations
 * are disabled.
 */
package org.mule.framework.artifact.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.ARTIFACT_AST;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyFolder;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyRepository;
import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.framework.stat.analysis.tests.StaticAnalysisTestCase.getArtifactFolder;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.UNKNOWN;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.dsl.xml.Schema;
import com.mulesoft.mule.framework.api.dsl.xml.XmlDslInfo;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mule.maven.client.api.model.MavenConfiguration.MavenConfigurationBuilder;

@Feature("Mule Framework")
@Story("XML DSL info")
@Timeout(3 * 60)
public class XmlDslInfoTestCase {

  @Test
  void applicationSchemasLeaveOutTheDomainOnes() throws Exception {
    try (MuleFramework muleFwk = MuleFramework.builder().usageMode(ARTIFACT_AST)
        .fromApplicationProject(getArtifactFolder("apps/test")).build()) {
      XmlDslInfo xmlDslInfo = muleFwk.getXmlDslInfo();
      // containsInAnyOrder needs exactly these four names, with none missing and none extra, so a
      // domain schema leaking into an application would fail here.
      assertThat(fileNames(xmlDslInfo.getCoreSchemas()),
                 containsInAnyOrder("mule-core.xsd", "mule-core-common.xsd", "mule-schemadoc.xsd", "mule-ee.xsd"));
      // The ee extension's set holds its own schema together with the core schemas it builds on.
      assertThat(fileNames(xmlDslInfo.getExtensionSchema(muleFwk.getExtensionModel("ee").get())),
                 containsInAnyOrder("mule-ee.xsd", "mule-core.xsd", "mule-core-common.xsd", "mule-schemadoc.xsd"));
      // getExtensionModel returns an Optional, so get() fails the test with NoSuchElementException
      // if no extension named HTTP was loaded.
      Set<Schema> httpSchemas = xmlDslInfo.getExtensionSchema(muleFwk.getExtensionModel("HTTP").get());
      assertThat(fileNames(httpSchemas),
                 containsInAnyOrder("mule-http.xsd", "mule-core.xsd", "mule-core-common.xsd", "mule-schemadoc.xsd"));
      // Checking the target namespace shows that the file is the HTTP schema itself, not just a
      // file carrying that name.
      assertThat(content(httpSchemas, "mule-http.xsd"),
                 containsString("targetNamespace=\"http://www.mulesoft.org/schema/mule/http\""));
    }
  }

  @Test
  void domainSchemasKeepTheDomainOnes() throws Exception {
    try (MuleFramework muleFwk = MuleFramework.builder().usageMode(ARTIFACT_AST)
        .fromDomainProject(getArtifactFolder("domains/test-domain")).build()) {
      XmlDslInfo xmlDslInfo = muleFwk.getXmlDslInfo();
      // hasItems rather than containsInAnyOrder: the domain sets may hold more files, and only the
      // presence of the domain schemas is required.
      assertThat(fileNames(xmlDslInfo.getCoreSchemas()), hasItems("mule-domain.xsd", "mule-domain-ee.xsd"));
      assertThat(fileNames(xmlDslInfo.getExtensionSchema(muleFwk.getExtensionModel("HTTP").get())),
                 hasItems("mule-http.xsd", "mule-domain.xsd"));
    }
  }

  @Test
  void extensionSchemaFromThePluginMappings(@TempDir Path temp) throws Exception {
    // The plugin files below are edited inside the repository returned by copyRepository under the
    // temporary folder, and that same folder is then given as the local Maven repository.
    Path repository = copyRepository(temp);
    Path pluginMetaInf =
        repository.resolve("org/mule/connectors/mule-http-connector/1.9.0/mule-http-connector-1.9.0-mule-plugin/META-INF");
    // The mapping is written in properties syntax, where the colon in the key is escaped; it sends
    // the schema location to a path inside the plugin.
    Files.writeString(pluginMetaInf.resolve("mule.schemas"),
                      "http\\://www.mulesoft.org/schema/mule/http/current/mule-http.xsd=META-INF/mule-http.xsd");
    // A minimal body that differs from any bundled schema, so the assertion below can only pass if
    // the mapping was followed.
    Files.writeString(pluginMetaInf.resolve("mule-http.xsd"), "<xs:schema/>");
    // Offline mode with the edited repository as the local location makes the plugin resolve from
    // the copy written above.
    try (MuleFramework muleFwk = MuleFramework.builder().usageMode(ARTIFACT_AST)
        .withMavenConfiguration(new MavenConfigurationBuilder().offlineMode(true)
            .localMavenRepositoryLocation(repository.toFile()).build())
        .fromApplicationProject(getArtifactFolder("apps/test")).build()) {
      // Exact equality with the written text proves that the schema content came from the plugin's
      // mapping.
      assertThat(content(muleFwk.getXmlDslInfo().getExtensionSchema(muleFwk.getExtensionModel("HTTP").get()),
                         "mule-http.xsd"),
                 is("<xs:schema/>"));
    }
  }

  @Test
  void elementNoExtensionDeclaresIsRefusedUnlessDslValidationsAreDisabled(@TempDir Path temp) throws Exception {
    // The project is copied so that the config edit below does not change the shared fixture.
    Path project = copyFolder(getArtifactFolder("apps/test"), temp);
    Path config = project.resolve("src/main/mule/test.xml");
    // The element uses the http prefix with a name the HTTP extension does not declare. If the
    // logger text were absent, replace would leave the file unchanged and the assertThrows below
    // would fail.
    Files.writeString(config, Files.readString(config).replace("<logger message=\"#[payload]\"/>", "<http:no-such-operation/>"));
    // The failure comes from build() itself, before any framework object exists to close.
    FrameworkBuildException refused = assertThrows(FrameworkBuildException.class,
                                                   () -> MuleFramework.builder().usageMode(ARTIFACT_AST)
                                                       .fromApplicationProject(project).build());
    assertThat(refused.getMessage(), containsString("Element 'http:no-such-operation' of config 'test.xml'"));
    // The same edited project builds once the configurer disables DSL validations.
    try (MuleFramework muleFwk = MuleFramework.builder().usageMode(ARTIFACT_AST)
        .fromApplicationProject(project, configurer -> configurer.disableDslValidations()).build()) {
      // The undeclared element stays in the AST as an UNKNOWN component; the indexes (second
      // top-level component, its second child) point at where the replaced element sits in
      // test.xml.
      assertThat(muleFwk.getArtifactAst().get().topLevelComponents().get(1).directChildren().get(1).getComponentType(),
                 is(UNKNOWN));
    }
  }

  /**
   * Collecting to a List keeps any duplicate file names, which containsInAnyOrder would then
   * reject.
   */
  private static List<String> fileNames(Set<Schema> schemas) {
    return schemas.stream().map(Schema::getFileName).collect(toList());
  }

  private static String content(Set<Schema> schemas, String fileName) {
    // Takes the first schema with that file name; get() fails the test with NoSuchElementException
    // if none matches.
    return schemas.stream().filter(schema -> schema.getFileName().equals(fileName)).findFirst().get().getContent();
  }
}
