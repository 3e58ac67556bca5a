// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.config.api.properties;

import java.util.function.UnaryOperator;

@FunctionalInterface
public interface ConfigurationPropertiesResolver extends UnaryOperator<String> {

  Object resolveValue(String value);

  @Override
  default String apply(String value) {
    Object resolved = resolveValue(value);
    return resolved == null ? null : resolved.toString();
  }
}
