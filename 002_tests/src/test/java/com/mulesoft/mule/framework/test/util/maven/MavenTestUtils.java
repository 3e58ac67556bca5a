package com.mulesoft.mule.framework.test.util.maven;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

/**
 * Packages the test's Mule projects as Mule artifacts into the Maven repository that the tests use.
 */
public class MavenTestUtils {

  public static final String REPOSITORY_PROPERTY = "mule.framework.repository";
  private static final String TEST_GROUP_ID = "org.mule.framework.test";
  private static final String TEST_VERSION = "1.0.0";

  private MavenTestUtils() {}

  public static BundleDescriptor getDomainBundleDescriptor(String artifactId) {
    return getBundleDescriptor(artifactId, "mule-domain");
  }

  public static BundleDescriptor getApplicationBundleDescriptor(String artifactId) {
    return getBundleDescriptor(artifactId, "mule-application");
  }

  private static BundleDescriptor getBundleDescriptor(String artifactId, String classifier) {
    return new BundleDescriptor.Builder().setGroupId(TEST_GROUP_ID).setArtifactId(artifactId).setVersion(TEST_VERSION)
        .setType("jar").setClassifier(classifier).build();
  }

  /**
   * Packages the Mule project in {@code artifactFolder} the way a packaged Mule artifact is laid out (configs and resources at
   * the root, {@code META-INF/mule-artifact/mule-artifact.json}, {@code META-INF/maven/<groupId>/<artifactId>/pom.xml}) and
   * installs it
   * into the repository named by the {@value #REPOSITORY_PROPERTY} system property.
   *
   * @return the installed file.
   */
  public static File installMavenArtifact(String artifactFolder, BundleDescriptor descriptor) {
    Path project = Paths.get(artifactFolder);
    // Repository layout: the groupId with dots turned into folders, then artifactId, then version,
    // then the file "app-1.0.0-mule-application.jar". The system property must be set, or
    // Paths.get fails.
    Path target = Paths.get(System.getProperty(REPOSITORY_PROPERTY))
        .resolve(descriptor.getGroupId().replace('.', '/'))
        .resolve(descriptor.getArtifactId())
        .resolve(descriptor.getVersion())
        .resolve(descriptor.getArtifactId() + "-" + descriptor.getVersion()
            + descriptor.getClassifier().map(classifier -> "-" + classifier).orElse("") + "." + descriptor.getType());
    try {
      Files.createDirectories(target.getParent());
      try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(target))) {
        // Both folders land at the jar root, so a file with the same relative path in both would
        // be a duplicate entry and fail the write.
        for (Path folder : List.of(project.resolve("src/main/mule"), project.resolve("src/main/resources"))) {
          if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
              // Collected first because I/O inside the loop body may throw IOException, which a
              // stream lambda cannot.
              for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes become slashes so that Windows paths give valid jar entry names.
                addEntry(jar, folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
              }
            }
          }
        }
        // mule-artifact.json and pom.xml must exist at the project root, or the install fails with
        // UncheckedIOException.
        addEntry(jar, "META-INF/mule-artifact/mule-artifact.json", Files.readAllBytes(project.resolve("mule-artifact.json")));
        addEntry(jar, "META-INF/maven/" + descriptor.getGroupId() + "/" + descriptor.getArtifactId() + "/pom.xml",
                 Files.readAllBytes(project.resolve("pom.xml")));
      }
      // The pom goes next to the jar without the classifier, as "artifactId-version.pom".
      Files.copy(project.resolve("pom.xml"),
                 target.resolveSibling(descriptor.getArtifactId() + "-" + descriptor.getVersion() + ".pom"), REPLACE_EXISTING);
      return target.toFile();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Copies the repository named by the {@value #REPOSITORY_PROPERTY} system property into {@code target}.
   *
   * @return {@code target}.
   */
  public static Path copyRepository(Path target) {
    return copyFolder(Paths.get(System.getProperty(REPOSITORY_PROPERTY)), target);
  }

  /**
   * Copies the content of {@code source} into {@code target}.
   *
   * @return {@code target}.
   */
  public static Path copyFolder(Path source, Path target) {
    try (Stream<Path> files = Files.walk(source)) {
      // Files.walk visits the source itself first and folders before their contents, so each
      // target folder is created before files are copied into it.
      for (Path file : files.collect(Collectors.toList())) {
        // The relative path is converted to a string so that it can be resolved against a target
        // on a different file system.
        Path copy = target.resolve(source.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(file, copy, REPLACE_EXISTING);
        }
      }
      return target;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void addEntry(JarOutputStream jar, String name, byte[] content) throws IOException {
    jar.putNextEntry(new JarEntry(name));
    jar.write(content);
    jar.closeEntry();
  }
}
