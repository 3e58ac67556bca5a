package org.mule.framework.internal.tooling.type.override.enrichment.loader;

/**
 * Thrown by an {@link TypeOverridesRepositoryLoader} when an exception occurs while loading {@link TypeOverrideDeclaration}(s).
 */
public class TypeOverrideLoadingException extends Exception {

  public TypeOverrideLoadingException(String message, Exception cause) {
    super(message, cause);
  }

}
