// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime.resolver;

import java.util.Map;

public class ResolverSetResult {

  private final Map<String, Object> values;

  public ResolverSetResult(Map<String, Object> values) {
    this.values = values;
  }

  public Map<String, Object> asMap() {
    return values;
  }
}
