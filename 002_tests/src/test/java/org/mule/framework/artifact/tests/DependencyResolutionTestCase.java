/*
 * Checks how plugin dependencies are found when the framework resolves against a local copy of the
 * test repository. Each test copies the repository into a temporary folder, adds exploded library
 * folders that each hold a marker.txt with the library's name, and edits the HTTP connector's
 * metadata in that copy. markersSeenByHttpPlugin builds a TOOLING framework whose builder factory
 * swaps in a LocalDependencyResolver over the copy. It then reads every marker.txt the execution
 * class loader can see, so the result shows which libraries ended up on that loader.
 */
package org.mule.framework.artifact.tests;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;
import static com.mulesoft.mule.framework.test.util.maven.MavenTestUtils.copyRepository;
import static org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.dependency.DependencyResolutionException;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;
import com.mulesoft.mule.framework.api.exception.FrameworkBuildException;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mule.framework.impl.builder.DefaultMuleFrameworkBuilderFactory;
import org.mule.framework.internal.dependency.LocalDependencyResolver;

@Feature("Mule Framework")
@Story("Dependency resolution")
@Timeout(3 * 60)
public class DependencyResolutionTestCase {

  /**
   * Folder of the connector version both tests build; its group and version match what withPlugin
   * asks for.
   */
  private static final String HTTP_FOLDER = "org/mule/connectors/mule-http-connector/1.9.0";

  @Test
  void packagedPluginTakesItsDependenciesFromItsClassLoaderModel(@TempDir Path temp) throws Exception {
    Path repository = repositoryWithLibraries(temp);
    // A classloader-model.json next to the connector lists only packaged-lib, and its uri points
    // at the folder repositoryWithLibraries created, written with no file extension.
    Files.writeString(repository.resolve(HTTP_FOLDER).resolve("classloader-model.json"),
                      "{\"dependencies\": [{\"artifactCoordinates\": {\"groupId\": \"org.example\","
                          + " \"artifactId\": \"packaged-lib\", \"version\": \"1.0\", \"type\": \"jar\"},"
                          + " \"uri\": \"repository/org/example/packaged-lib/1.0/packaged-lib-1.0\"}]}");
    // Only packaged-lib appears, so once this model exists the lib dependencies added to the pom
    // are not used.
    assertThat(markersSeenByHttpPlugin(repository, "mule-http-connector"), contains("packaged-lib"));
  }

  @Test
  void plainPluginTakesItsDependenciesFromItsPomAndAMissingOneFails(@TempDir Path temp) throws Exception {
    // With no classloader model, the two lib dependencies added to the pom decide what is loaded.
    Path repository = repositoryWithLibraries(temp);
    // the same library twice, told apart by its classifier
    assertThat(markersSeenByHttpPlugin(repository, "mule-http-connector"), containsInAnyOrder("lib", "lib-extra"));
    // The artifact id missing-connector is expected to be absent from the copy, so the build fails
    // with a DependencyResolutionException somewhere in its cause chain.
    FrameworkBuildException e =
        assertThrows(FrameworkBuildException.class, () -> markersSeenByHttpPlugin(repository, "missing-connector"));
    assertThat(getThrowableList(e), hasItem(instanceOf(DependencyResolutionException.class)));
  }

  /**
   * Leaves three library folders in the copy (lib-1.0, packaged-lib-1.0 and lib-1.0-extra), each
   * with a marker.txt naming it. It also rewrites the HTTP connector pom to depend on lib both
   * with and without the extra classifier.
   */
  private static Path repositoryWithLibraries(Path temp) throws Exception {
    Path repository = copyRepository(temp.resolve("repository"));
    for (String library : List.of("lib", "packaged-lib")) {
      // Folders are named artifactId-version, e.g. org/example/lib/1.0/lib-1.0, matching the uri
      // form used in the classloader model.
      Path folder = Files.createDirectories(repository.resolve("org/example/" + library + "/1.0/" + library + "-1.0"));
      Files.writeString(folder.resolve("marker.txt"), library);
    }
    // The classified variant sits beside it as lib-1.0-extra, so the two dependencies resolve to
    // different folders with different markers.
    Path extra = Files.createDirectories(repository.resolve("org/example/lib/1.0/lib-1.0-extra"));
    Files.writeString(extra.resolve("marker.txt"), "lib-extra");
    Path pom = repository.resolve(HTTP_FOLDER).resolve("mule-http-connector-1.9.0.pom");
    // Both dependencies are spliced in by replacing the closing project tag.
    Files.writeString(pom, Files.readString(pom).replace("</project>", "<dependencies><dependency><groupId>org.example</groupId>"
        + "<artifactId>lib</artifactId><version>1.0</version></dependency><dependency><groupId>org.example</groupId>"
        + "<artifactId>lib</artifactId><version>1.0</version><classifier>extra</classifier></dependency></dependencies></project>"));
    return repository;
  }

  private static List<String> markersSeenByHttpPlugin(Path repository, String artifactId) throws Exception {
    // The anonymous subclass overrides only the resolver and keeps the rest of the default
    // factory.
    MuleFramework.Builder builder = new DefaultMuleFrameworkBuilderFactory() {

      @Override
      protected DependencyResolver getDependencyResolver() {
        return new LocalDependencyResolver(repository);
      }
    }.create();
    // try-with-resources closes the framework once the markers have been collected.
    try (MuleFramework muleFwk = builder.usageMode(TOOLING)
        .fromPlugins(plugins -> plugins.withPlugin("org.mule.connectors", artifactId, "1.9.0").buildPlugin()).build()) {
      // Inside onExecutionClassLoader the context class loader is the framework's execution
      // loader, which getResources then searches.
      return muleFwk.onExecutionClassLoader(() -> {
        List<String> markers = new ArrayList<>();
        for (URL marker : Collections.list(Thread.currentThread().getContextClassLoader().getResources("marker.txt"))) {
          try (InputStream content = marker.openStream()) {
            // Each marker's content is its library name, read as UTF-8.
            markers.add(new String(content.readAllBytes(), StandardCharsets.UTF_8));
          }
        }
        return markers;
      });
    }
  }
}
