/*
 * Answers every lookup with an empty Optional, so no id resolves to a class loader and no class
 * loader has an id.
 */
package org.mule.framework.internal.service.noop;

import java.util.Optional;

import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

public final class MuleFrameworkClassloaderRepository implements ClassLoaderRepository {

  @Override
  public Optional<ClassLoader> find(String classLoaderId) {
    return Optional.empty();
  }

  @Override
  public Optional<String> getId(ClassLoader classLoader) {
    return Optional.empty();
  }
}
