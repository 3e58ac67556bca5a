// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.deployable;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toList;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.mule.maven.client.api.MavenClient;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.MavenPomParser;
import org.mule.runtime.api.deployment.meta.MuleApplicationModel;
import org.mule.runtime.module.artifact.api.descriptor.BundleDependency;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.BundleScope;
import org.mule.tools.api.classloader.ClassLoaderModelJsonSerializer;

final class MuleProjectReader {

  static DeployableProjectModel readProject(File projectFolder, MavenConfiguration mavenConfiguration) {
    Path project = projectFolder.toPath();
    Path muleFolder = project.resolve("src/main/mule");
    Path resourcesFolder = project.resolve("src/main/resources");
    Path javaFolder = project.resolve("src/main/java");
    MavenPomParser pom = new MavenPomParser(project.resolve("pom.xml").toFile());
    List<String> packages = files(javaFolder).stream()
        .filter(file -> file.toString().endsWith(".java") && file.getNameCount() > 1)
        .map(file -> file.getParent().toString().replace(File.separatorChar, '.'))
        .distinct()
        .collect(toList());
    List<String> resources = files(resourcesFolder).stream().map(Path::toString).collect(toList());
    List<Path> resourcesPath = Stream.of(muleFolder, resourcesFolder).filter(Files::isDirectory).collect(toList());
    return createModel(project, project.resolve("mule-artifact.json"), muleFolder, pom, pom.getDependencies(),
                       MavenClient.create(mavenConfiguration), packages, resources, resourcesPath,
                       Optional.of(new MuleProjectStructure(projectFolder)));
  }

  static DeployableProjectModel readPackagedProject(File packagedProjectFolder) {
    Path project = packagedProjectFolder.toPath();
    File pomFile;
    try (Stream<Path> poms = Files.walk(project.resolve("META-INF/maven"))) {
      pomFile = poms.filter(file -> file.getFileName().toString().equals("pom.xml")).findFirst()
          .orElseThrow(() -> new IllegalArgumentException("No pom.xml in " + packagedProjectFolder)).toFile();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    File repository = project.resolve("repository").toFile();
    MavenClient mavenClient = MavenClient.create(repository.isDirectory()
        ? new MavenConfiguration.MavenConfigurationBuilder().offlineMode(true).localMavenRepositoryLocation(repository).build()
        : null);
    MavenPomParser pom = new MavenPomParser(pomFile);
    File classLoaderModel = project.resolve("META-INF/mule-artifact/classloader-model.json").toFile();
    List<org.mule.maven.pom.parser.api.model.BundleDependency> declaredDependencies = pom.getDependencies();
    if (classLoaderModel.isFile()) {
      declaredDependencies = ClassLoaderModelJsonSerializer.deserialize(classLoaderModel).getDependencies().stream()
          .map(artifact -> new org.mule.maven.pom.parser.api.model.BundleDependency.Builder()
              .setDescriptor(new org.mule.maven.pom.parser.api.model.BundleDescriptor.Builder()
                  .setGroupId(artifact.getArtifactCoordinates().getGroupId())
                  .setArtifactId(artifact.getArtifactCoordinates().getArtifactId())
                  .setVersion(artifact.getArtifactCoordinates().getVersion())
                  .setType(artifact.getArtifactCoordinates().getType())
                  .setClassifier(artifact.getArtifactCoordinates().getClassifier())
                  .build())
              .build())
          .collect(toList());
    }
    return createModel(project, project.resolve("META-INF/mule-artifact/mule-artifact.json"), project, pom,
                       declaredDependencies, mavenClient, emptyList(), emptyList(), List.of(project), Optional.empty());
  }

  private static DeployableProjectModel createModel(Path project, Path muleArtifactJson, Path configsFolder, MavenPomParser pom,
                                                    List<org.mule.maven.pom.parser.api.model.BundleDependency> declaredDependencies,
                                                    MavenClient mavenClient, List<String> packages, List<String> resources,
                                                    List<Path> resourcesPath, Optional<MuleProjectStructure> projectStructure) {
    BundleDescriptor bundleDescriptor = toMuleDescriptor(pom.getBundleDescriptor());
    JsonObject muleArtifact = readJson(muleArtifactJson);
    Set<String> configs = new HashSet<>();
    if (muleArtifact.has("configs")) {
      muleArtifact.getAsJsonArray("configs").forEach(config -> configs.add(config.getAsString()));
    } else {
      files(configsFolder).stream()
          .filter(file -> file.getNameCount() == 1 && file.toString().endsWith(".xml"))
          .forEach(file -> configs.add(file.toString()));
    }
    MuleApplicationModel deployableModel = new MuleApplicationModel.MuleApplicationModelBuilder()
        .setName(muleArtifact.has("name") ? muleArtifact.get("name").getAsString() : bundleDescriptor.getArtifactId())
        .setMinMuleVersion(muleArtifact.has("minMuleVersion") ? muleArtifact.get("minMuleVersion").getAsString() : null)
        .setConfigs(configs)
        .build();
    List<BundleDependency> dependencies = new ArrayList<>();
    for (org.mule.maven.pom.parser.api.model.BundleDependency dependency : declaredDependencies) {
      org.mule.maven.pom.parser.api.model.BundleDescriptor descriptor = dependency.getDescriptor();
      if (descriptor.getClassifier().filter("mule-domain"::equals).isPresent()) {
        dependencies.add(new BundleDependency.Builder().setDescriptor(toMuleDescriptor(descriptor))
            .setScope(BundleScope.valueOf(dependency.getScope().name())).build());
      } else if (dependency.getScope() != org.mule.maven.pom.parser.api.model.BundleScope.TEST
          && dependency.getScope() != org.mule.maven.pom.parser.api.model.BundleScope.PROVIDED) {
        dependencies.add(toMuleDependency(mavenClient.resolveWithDependencies(descriptor)));
      }
    }
    // Shared libraries and additional plugin dependencies are always passed empty here, whereas
    // the Mule runtime's project model builders read them from the mule-maven-plugin configuration
    // in the pom.
    return new DeployableProjectModel(packages, resources, resourcesPath, bundleDescriptor, () -> deployableModel,
                                      project.toFile(), dependencies, emptySet(), emptyMap(), projectStructure);
  }

  private static BundleDependency toMuleDependency(org.mule.maven.pom.parser.api.model.BundleDependency dependency) {
    return new BundleDependency.Builder()
        .setDescriptor(toMuleDescriptor(dependency.getDescriptor()))
        .setScope(BundleScope.valueOf(dependency.getScope().name()))
        .setBundleUri(dependency.getBundleUri())
        .setTransitiveDependencies(dependency.getTransitiveDependencies().stream()
            .map(MuleProjectReader::toMuleDependency)
            .collect(toList()))
        .build();
  }

  private static BundleDescriptor toMuleDescriptor(org.mule.maven.pom.parser.api.model.BundleDescriptor descriptor) {
    return new BundleDescriptor.Builder()
        .setGroupId(descriptor.getGroupId())
        .setArtifactId(descriptor.getArtifactId())
        .setVersion(descriptor.getVersion())
        .setBaseVersion(descriptor.getBaseVersion())
        .setType(descriptor.getType())
        .setClassifier(descriptor.getClassifier().orElse(null))
        .build();
  }

  private static JsonObject readJson(Path file) {
    try (Reader reader = Files.newBufferedReader(file)) {
      return JsonParser.parseReader(reader).getAsJsonObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static List<Path> files(Path folder) {
    if (!Files.isDirectory(folder)) {
      return emptyList();
    }
    try (Stream<Path> files = Files.walk(folder)) {
      return files.filter(Files::isRegularFile).map(folder::relativize).collect(toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
