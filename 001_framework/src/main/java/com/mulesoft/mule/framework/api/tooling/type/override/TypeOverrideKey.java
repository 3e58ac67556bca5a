package com.mulesoft.mule.framework.api.tooling.type.override;

/**
 * Identifies a component whose types are overridden.
 */
public interface TypeOverrideKey {

  /**
   * @param selectorString {@code #docId} or {@code @location}
   * @return whether the component is the one the selector names
   */
  boolean matches(String selectorString);
}
