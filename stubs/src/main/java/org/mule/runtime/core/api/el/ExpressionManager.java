// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.el;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.TypedValue;

public interface ExpressionManager {

  boolean isExpression(String expression);

  TypedValue<?> evaluate(String expression, BindingContext context);

  ExpressionManagerSession openSession(BindingContext context);
}
