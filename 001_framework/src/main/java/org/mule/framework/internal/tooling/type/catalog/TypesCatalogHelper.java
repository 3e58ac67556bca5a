package org.mule.framework.internal.tooling.type.catalog;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.tooling.type.catalog.builder.TypesCatalogBuilderContext;
import org.mule.framework.internal.tooling.type.catalog.loader.xml.TypesCatalogXmlLoader;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for loading types catalogs.
 */
public final class TypesCatalogHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(TypesCatalogHelper.class);

  private TypesCatalogHelper() {}

  /**
   * Loads the TypesCatalog embedded in the resource named <code>filename</code>. If the Catalog is null or in case of error, an
   * empty TypesCatalog will be returned.
   *
   * @param filename               the TypeCatalog filename to load
   * @param internalMuleFramework  the framework providing the classloaders and the expression language metadata service
   * @return the TypesCatalog loaded. If it can't be loaded, an empty TypesCatalog will be returned
   */
  public static TypesCatalog loadTypesCatalog(String filename, InternalMuleFramework internalMuleFramework) {
    try {
      return loadTypesCatalog(filename,
                              internalMuleFramework.getDeployableClassLoader(),
                              internalMuleFramework.getExecutionClassLoader(),
                              internalMuleFramework.getExpressionLanguageMetadataService());
    } catch (Exception e) {
      LOGGER.error("Error while loading the types catalog", e);
    }
    return new TypesCatalog(emptyList());
  }

  /**
   * Loads the TypesCatalog embedded in the resource named <code>filename</code> using a given {@code ClassLoader}
   * to load the native type (i.e. java types).
   *
   * @param filename the TypeCatalog filename to load
   * @param classLoader the classloader used to load the given {@code filename}
   * @param executionClassLoader the ClassLoader used for execution of the runtime. This is the ClassLoader where
   *                             native runtime libraries are located.
   * @param expressionLanguageMetadataService service passed to the type loaders of the catalog
   * @return the TypesCatalog loaded
   * @throws Exception if the resource can't be read or parsed
   */
  public static TypesCatalog loadTypesCatalog(String filename, ClassLoader classLoader, ClassLoader executionClassLoader,
                                              ExpressionLanguageMetadataService expressionLanguageMetadataService)
      throws Exception {
    if (classLoader == null) {
      LOGGER.warn("Execution classloader is null while trying to load the types catalog");
      return new TypesCatalog(emptyList());
    }

    URL appTypesUrl = classLoader.getResource(filename);
    if (appTypesUrl == null) {
      return new TypesCatalog(emptyList());
    }

    try (InputStream appTypesStream = appTypesUrl.openStream()) {
      URI baseUri = Paths.get(appTypesUrl.toURI()).getParent().toUri();
      TypesCatalogBuilderContext typesCatalogBuilderContext =
          new TypesCatalogBuilderContext(expressionLanguageMetadataService, executionClassLoader);

      return new TypesCatalogXmlLoader().loadFiles(singletonList(appTypesStream),
                                                   typesCatalogBuilderContext,
                                                   baseUri);
    }
  }

}
