package com.mulesoft.mule.framework.classpath;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.mule.runtime.container.api.ModuleRepository;

/**
 * Reads a serialized {@link ModuleRepository}, so that the container modules need not be discovered again.
 */
public final class ModuleRepositoryGenerator {

  private ModuleRepositoryGenerator() {}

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
