/*
 * Checked exception wrapping any failure met while loading catalog files.
 */
package org.mule.framework.internal.tooling.type.catalog.loader;

public class TypesCatalogLoadingException extends Exception {

  public TypesCatalogLoadingException(Exception cause) {
    super(cause);
  }
}
