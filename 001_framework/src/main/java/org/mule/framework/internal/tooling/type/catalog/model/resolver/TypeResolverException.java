/*
 * Checked exception for type lookup failures, built with a message and optionally an underlying
 * cause.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver;

public class TypeResolverException extends Exception {

  public TypeResolverException(String message, Throwable cause) {
    super(message, cause);
  }

  public TypeResolverException(String message) {
    super(message);
  }
}
