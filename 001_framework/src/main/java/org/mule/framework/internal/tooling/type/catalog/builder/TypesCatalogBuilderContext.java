/*
 * Holds the state shared while building a types catalog, which is a TypeLoaderRegistry created
 * once from the expression language metadata service and a class loader. The getter returns that
 * same registry on every call.
 */
package org.mule.framework.internal.tooling.type.catalog.builder;

import org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.TypeLoaderRegistry;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

/**
 * Context for the TypesCatalogBuilder
 */
public class TypesCatalogBuilderContext {

  private final TypeLoaderRegistry typeLoaderRegistry;

  public TypesCatalogBuilderContext(ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                    ClassLoader classLoader) {
    typeLoaderRegistry = new TypeLoaderRegistry(expressionLanguageMetadataService, classLoader);
  }

  public TypeLoaderRegistry getTypeLoaderRegistry() {
    return typeLoaderRegistry;
  }
}
