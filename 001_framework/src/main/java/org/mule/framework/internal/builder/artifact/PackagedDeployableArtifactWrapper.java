/*
 * Gives a packaged deployable artifact a directory form. If the given file is not a directory, the
 * constructor extracts it into a new temporary work directory and getFile returns the extracted
 * location; a directory is used as is. loadSerializedAst looks for a serialized artifact AST under
 * that location and deserializes it, looking up extension models by name, and returns empty when
 * there is nothing usable so the caller parses configs instead. dispose deletes the work directory
 * only when extraction created one.
 */
package org.mule.framework.internal.builder.artifact;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.mule.framework.internal.util.ZipUtils;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.serialization.ArtifactAstDeserializer;
import org.mule.runtime.ast.api.serialization.ArtifactAstSerializerProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class with common logic for packaged deployable artifacts, unzipping them into a temporary work directory when needed.
 */
public abstract class PackagedDeployableArtifactWrapper implements Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PackagedDeployableArtifactWrapper.class);
  private final File packagedDeployableArtifactFile;
  /**
   * Assigned only when the constructor extracts an archive, and stays null for directory inputs,
   * so dispose never deletes a directory the caller passed in.
   */
  private File workDir;

  protected PackagedDeployableArtifactWrapper(File packagedDeployableArtifactFile, String artifactTypeLabel) {
    if (!packagedDeployableArtifactFile.isDirectory()) {
      this.packagedDeployableArtifactFile = unzipDeployableArtifact(packagedDeployableArtifactFile, artifactTypeLabel);
    } else {
      this.packagedDeployableArtifactFile = packagedDeployableArtifactFile;
    }
  }

  private File unzipDeployableArtifact(File artifactFile, String artifactTypeLabel) {
    String workDirPrefix = UUID.randomUUID().toString();
    try {
      // The temporary directory exists before extraction starts, so the catch block can remove it
      // if unzip fails partway.
      this.workDir = Files.createTempDirectory(workDirPrefix).toFile();
      // A second random UUID is appended to the file name, so the extracted folder name differs on
      // every construction, even for archives with the same name.
      File domainLocation = new File(workDir, artifactFile.getName() + UUID.randomUUID());
      ZipUtils.unzip(artifactFile, domainLocation);
      return domainLocation;
    } catch (IOException e) {
      // workDir is still null if createTempDirectory itself failed, and deleteQuietly simply
      // returns false for null.
      FileUtils.deleteQuietly(workDir);
      throw new IllegalStateException(String.format("Error while unzipping packaged %s. Unable to create work directory with prefix '%s'",
                                                    artifactTypeLabel, workDirPrefix),
                                      e);
    }
  }

  /**
   * Try to load a serialized artifactAst present on the artifact file.
   *
   * @param extensionModels extension models used by this artifact.
   * @param forceConfigsParse skips loading the serialized artifactAst, so that it is calculated based on configs.
   * @return Optional of the artifactAst model.
   */
  public Optional<ArtifactAst> loadSerializedAst(Set<ExtensionModel> extensionModels, boolean forceConfigsParse) {
    // When forceConfigsParse is true nothing is read and the empty result forces a config parse.
    if (!forceConfigsParse) {
      ArtifactAstDeserializer astDeserializer = new ArtifactAstSerializerProvider().getDeserializer(true);
      File serializedAstFile = new File(getFile(), "META-INF/mule-artifact/artifact.ast");
      // Collectors.toMap throws IllegalStateException if two extension models share a name, and a
      // name absent from the map resolves to null during deserialization.
      Map<String, ExtensionModel> extensionsByName = extensionModels.stream()
          .collect(Collectors.toMap(ExtensionModel::getName, UnaryOperator.identity()));
      if (serializedAstFile.exists()) {
        try (InputStream artifactAstInputStream = new BufferedInputStream(new FileInputStream(serializedAstFile))) {
          return Optional.of(astDeserializer.deserialize(artifactAstInputStream,
                                                         extensionsByName::get));
        } catch (Exception e) {
          LOGGER
              .warn("Error deserializing artifactAst present in artifact. Falling back to config parse.\nError: {}",
                    (Object) e);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Excetion was: ", e);
          }
        }
      }
    }
    return Optional.empty();
  }

  @Override
  public void dispose() {
    if (workDir != null) {
      FileUtils.deleteQuietly(workDir);
    }
  }

  /**
   * @return the packaged deployable artifact file.
   */
  public File getFile() {
    return packagedDeployableArtifactFile;
  }
}
