// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.container.api;

import java.io.File;
import java.io.Serializable;

public interface ModuleRepository {

  static ModuleRepository createModuleRepository(File temporaryFolder) {
    return new SerializableModuleRepository();
  }

  final class SerializableModuleRepository implements ModuleRepository, Serializable {
  }
}
