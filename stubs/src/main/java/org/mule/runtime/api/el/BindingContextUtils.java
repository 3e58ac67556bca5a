// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.el;

public final class BindingContextUtils {

  private BindingContextUtils() {
  }

  public interface FlowVariablesAccessor {
  }
}
