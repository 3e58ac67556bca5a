package com.mulesoft.mule.framework.classpath;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.mule.runtime.container.api.ModuleRepository;

/**
 * Writes and reads a serialized {@link ModuleRepository}, so that the container modules need not be discovered again.
 */
public final class ModuleRepositoryGenerator {

  private ModuleRepositoryGenerator() {}

  /**
   * @param output where the container's {@link ModuleRepository} is written with Java serialization
   * @throws IOException if the repository cannot be discovered or written
   */
  public static void generate(OutputStream output) throws IOException {
    try (ObjectOutputStream serialized = new ObjectOutputStream(output)) {
      serialized.writeObject(ModuleRepository
          .createModuleRepository(Files.createTempDirectory(".moduleDiscoverer").toFile()));
    }
  }

  /**
   * @param serializedModuleRepository a {@link ModuleRepository} written with Java serialization
   * @return the read {@link ModuleRepository}
   */
  public static ModuleRepository read(InputStream serializedModuleRepository) {
    try (ObjectInputStream input = new ObjectInputStream(serializedModuleRepository)) {
      return (ModuleRepository) input.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Cannot read the serialized module repository", e);
    }
  }
}
