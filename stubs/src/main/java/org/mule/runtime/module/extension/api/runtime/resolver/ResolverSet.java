// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime.resolver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.core.api.MuleContext;

/**
 * Holds raw values, not value resolvers as Mule runtime's ResolverSet does; strings starting with
 * #[ count as expressions.
 */
public class ResolverSet {

  private final MuleContext muleContext;
  private final Map<String, Object> values = new LinkedHashMap<>();

  public ResolverSet(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  public void addAll(Map<String, ?> parameters) {
    values.putAll(parameters);
  }

  public boolean isDynamic() {
    return values.values().stream().anyMatch(ResolverSet::isExpression);
  }

  public ResolverSetResult resolve(ValueResolvingContext context) {
    Map<String, Object> resolved = new LinkedHashMap<>();
    values.forEach((name, value) -> resolved.put(name, isExpression(value)
        ? muleContext.getExpressionManager().evaluate((String) value, context.getBindingContext()).getValue()
        : value));
    return new ResolverSetResult(resolved);
  }

  private static boolean isExpression(Object value) {
    return value instanceof String && ((String) value).trim().startsWith("#[");
  }
}
