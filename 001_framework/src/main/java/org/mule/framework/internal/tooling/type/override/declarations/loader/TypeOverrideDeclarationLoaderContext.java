package org.mule.framework.internal.tooling.type.override.declarations.loader;

import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;

/**
 * Context for {@link TypeOverrideDeclarationLoader} implementations.
 */
public class TypeOverrideDeclarationLoaderContext {

  /**
   * Types catalog from which to resolve type expressions.
   */
  private final TypesCatalog typesCatalog;

  /**
   * Creates a new loader context.
   * 
   * @param typesCatalog the catalog from which to resolve type expressions.
   */
  public TypeOverrideDeclarationLoaderContext(TypesCatalog typesCatalog) {
    this.typesCatalog = typesCatalog;
  }

  /**
   * Gets the catalog from which to resolve type expressions.
   *
   * @return the types catalog.
   */
  public TypesCatalog getTypesCatalog() {
    return typesCatalog;
  }

}
