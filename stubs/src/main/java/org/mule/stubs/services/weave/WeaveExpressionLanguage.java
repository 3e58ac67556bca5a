// Stand-in for the Mule runtime's DataWeave service: only what this project calls.
package org.mule.stubs.services.weave;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.List;
import java.util.Map;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionExecutionException;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

class WeaveExpressionLanguage implements ExpressionLanguage {

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    WeaveExpression parsed = WeaveExpression.parse(expression);
    if (parsed.isLiteral()) {
      return typed(parsed.getLiteral());
    }
    List<String> path = parsed.getPath();
    TypedValue<?> value = context.lookup(path.get(0))
        .orElseThrow(() -> new ExpressionExecutionException(createStaticMessage("Unable to resolve reference of: "
            + path.get(0))));
    for (String key : path.subList(1, path.size())) {
      Object selected = select(value.getValue(), key);
      value = selected instanceof TypedValue ? (TypedValue<?>) selected : typed(selected);
    }
    return value;
  }

  private static Object select(Object owner, String key) {
    if (owner == null) {
      return null;
    }
    if (owner instanceof Map) {
      return ((Map<?, ?>) owner).get(key);
    }
    try {
      return owner.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1)).invoke(owner);
    } catch (ReflectiveOperationException e) {
      throw new ExpressionExecutionException(createStaticMessage("No key `" + key + "` in " + owner.getClass().getName()));
    }
  }

  private static TypedValue<Object> typed(Object value) {
    return new TypedValue<>(value, DataType.fromType(value == null ? Object.class : value.getClass()));
  }
}
