/*
 * Loads a type overrides repository from a class loader resource, parsing it with the XML
 * repository loader against a given types catalog. The framework overload resolves the deployable
 * class loader and absorbs all failures. The class loader overload returns an empty repository for
 * the absent cases and only throws for read errors.
 */
package org.mule.framework.internal.tooling.type.override;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;
import org.mule.framework.internal.tooling.type.override.enrichment.loader.TypeOverrideLoadingException;
import org.mule.framework.internal.tooling.type.override.enrichment.loader.TypeOverridesRepositoryLoaderContext;
import org.mule.framework.internal.tooling.type.override.enrichment.loader.xml.TypeOverridesRepositoryXmlLoader;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to manage Type Overrides logic
 */
public final class TypeOverridesHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(TypeOverridesHelper.class);

  private TypeOverridesHelper() {}

  /**
   * Any Exception is logged and replaced by an empty repository, including a failure from
   * getDeployableClassLoader or from the loader. Callers of this overload therefore always get a
   * repository back unless an Error is raised.
   */
  public static TypeOverridesRepository loadTypeOverrides(String fileName, InternalMuleFramework internalMuleFramework,
                                                          TypesCatalog typesCatalog) {
    try {
      return loadTypeOverrides(fileName, internalMuleFramework.getDeployableClassLoader(), typesCatalog);
    } catch (Exception e) {
      LOGGER.error("Error while loading the type overrides", e);
      return new TypeOverridesRepository();
    }
  }

  public static TypeOverridesRepository loadTypeOverrides(String fileName, ClassLoader classLoader,
                                                          TypesCatalog typesCatalog)
      throws TypeOverrideLoadingException {
    // A null class loader is treated as "no overrides" with a warning, rather than as an error.
    if (classLoader == null) {
      LOGGER.warn("Execution classloader is null while trying to load the type overrides");
      return new TypeOverridesRepository();
    }
    // Try-with-resources closes the stream once loadFiles returns, so the loader has to finish
    // reading within that call. An IOException thrown while closing also reaches the catch below.
    try (InputStream inputStream = classLoader.getResourceAsStream(fileName)) {
      // A missing resource is a normal case here, so it returns an empty repository without
      // logging.
      if (inputStream == null) {
        return new TypeOverridesRepository();
      }
      // The catalog reaches the XML loader only through this context.
      final TypeOverridesRepositoryLoaderContext context = new TypeOverridesRepositoryLoaderContext(typesCatalog);
      return new TypeOverridesRepositoryXmlLoader().loadFiles(Collections.singletonList(inputStream), context);
    } catch (IOException e) {
      throw new TypeOverrideLoadingException("Error loading the type overrides repository", e);
    }
  }
}
