// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.tools.api.classloader;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.mule.tools.api.classloader.model.Artifact;
import org.mule.tools.api.classloader.model.ArtifactCoordinates;
import org.mule.tools.api.classloader.model.ClassLoaderModel;

public final class ClassLoaderModelJsonSerializer {

  /**
   * Reads only the dependency list, each entry with its coordinates and URI; other entries of the
   * descriptor are skipped here, unlike the real serializer, which reads the whole model.
   */
  public static ClassLoaderModel deserialize(File classLoaderModelDescriptor) {
    try (Reader reader = Files.newBufferedReader(classLoaderModelDescriptor.toPath())) {
      JsonObject classLoaderModel = JsonParser.parseReader(reader).getAsJsonObject();
      List<Artifact> dependencies = new ArrayList<>();
      if (classLoaderModel.has("dependencies")) {
        for (JsonElement dependency : classLoaderModel.getAsJsonArray("dependencies")) {
          JsonObject artifact = dependency.getAsJsonObject();
          JsonObject coordinates = artifact.getAsJsonObject("artifactCoordinates");
          dependencies.add(new Artifact(new ArtifactCoordinates(string(coordinates, "groupId"), string(coordinates, "artifactId"),
                                                                string(coordinates, "version"), string(coordinates, "type"),
                                                                string(coordinates, "classifier")),
                                        URI.create(string(artifact, "uri"))));
        }
      }
      return new ClassLoaderModel(dependencies);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String string(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
  }
}
