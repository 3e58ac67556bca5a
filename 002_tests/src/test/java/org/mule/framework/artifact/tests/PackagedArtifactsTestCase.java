/*
 * Checks that applications and domains can be built from packaged jars rather than from project
 * folders. Each test first packages a test project with installMavenArtifact, which writes the jar
 * into the repository named by a system property and returns the file. It then builds a framework
 * from that file and reads the component ids of the artifact's configuration elements.
 */
package org.mule.framework.artifact.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.ARTIFACT_AST;
import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.getApplicationBundleDescriptor;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.getDomainBundleDescriptor;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.installMavenArtifact;
import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.mule.framework.stat.analysis.tests.StaticAnalysisTestCase.getArtifactFolder;

import com.mulesoft.mule.framework.api.MuleFramework;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Feature("Mule Framework")
@Story("Packaged artifacts")
@Timeout(3 * 60)
public class PackagedArtifactsTestCase {

  @Test
  void packagedApplicationParsesItsConfigs() throws Exception {
    // Packaged under the mule-application classifier; the only config expected from apps/test is
    // dbConfig.
    File application = installMavenArtifact(getArtifactFolder("apps/test").toString(), getApplicationBundleDescriptor("test"));
    assertThat(configNames(MuleFramework.builder().usageMode(ARTIFACT_AST).fromPackagedApplication(application.toPath())),
               contains("dbConfig"));
  }

  @Test
  void packagedApplicationUsesTheAstItCarries() throws Exception {
    // This project is expected to carry a serialized AST; seeing serializedConfig instead of
    // dbConfig shows the carried AST was used rather than a parse of the configs.
    File application = installMavenArtifact(getArtifactFolder("apps/test-with-ast").toString(),
                                            getApplicationBundleDescriptor("test-with-ast"));
    assertThat(configNames(MuleFramework.builder().usageMode(ARTIFACT_AST).fromPackagedApplication(application.toPath())),
               contains("serializedConfig"));
  }

  @Test
  void packagedDomainInToolingMode() throws Exception {
    File domain = installMavenArtifact(getArtifactFolder("domains/test-domain").toString(),
                                       getDomainBundleDescriptor("test-domain"));
    // Domains are built through fromPackagedDomain, here in TOOLING mode.
    try (MuleFramework muleFwk = MuleFramework.builder().usageMode(TOOLING).fromPackagedDomain(domain.toPath()).build()) {
      // TOOLING mode still exposes the whole artifact AST, not only the configs.
      assertThat(muleFwk.getArtifactAst().isPresent(), is(true));
      assertThat(muleFwk.getConfigsAst().map(config -> config.getComponentId().get()).collect(toList()),
                 contains("dbConfig"));
    }
  }

  /**
   * Builds the framework, collects the config ids and closes it, so the ids are read while it is
   * open; get() throws for a config without a component id.
   */
  private static List<String> configNames(MuleFramework.Builder builder) throws Exception {
    try (MuleFramework muleFwk = builder.build()) {
      return muleFwk.getConfigsAst().map(config -> config.getComponentId().get()).collect(toList());
    }
  }
}
