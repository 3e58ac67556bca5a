/*
 * Wraps a single TypesCatalog, fixed at construction and returned as is by getTypesCatalog; a null
 * catalog is stored without a check.
 */
package org.mule.framework.internal.tooling.type.override.enrichment.loader;

import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;

public class TypeOverridesRepositoryLoaderContext {

  private final TypesCatalog typesCatalog;

  public TypeOverridesRepositoryLoaderContext(TypesCatalog typesCatalog) {
    this.typesCatalog = typesCatalog;
  }

  public TypesCatalog getTypesCatalog() {
    return typesCatalog;
  }

}
