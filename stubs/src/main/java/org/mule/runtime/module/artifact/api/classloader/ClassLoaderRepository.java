// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.classloader;

import java.util.Optional;

public interface ClassLoaderRepository {

  Optional<ClassLoader> find(String classLoaderId);

  Optional<String> getId(ClassLoader classLoader);
}
