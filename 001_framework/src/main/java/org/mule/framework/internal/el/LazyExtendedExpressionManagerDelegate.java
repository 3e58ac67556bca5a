/*
 * Puts off obtaining the real expression manager until a call needs it; evaluate and isExpression
 * read the LazyValue and forward their arguments unchanged.
 */
package org.mule.framework.internal.el;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;

/**
 * {@link ExtendedExpressionManager} that resolves its delegate only when it is first used.
 */
public class LazyExtendedExpressionManagerDelegate implements ExtendedExpressionManager {

  private final LazyValue<ExtendedExpressionManager> delegate;

  public LazyExtendedExpressionManagerDelegate(LazyValue<ExtendedExpressionManager> delegate) {
    this.delegate = delegate;
  }

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    return delegate.get().evaluate(expression, context);
  }

  @Override
  public boolean isExpression(String expression) {
    return delegate.get().isExpression(expression);
  }

  @Override
  public ExpressionManagerSession openSession(BindingContext context) {
    // Building a LazyValue does not run its supplier, so neither the delegate nor the session is
    // obtained here; the captured context is used when the value is first read.
    return new LazyExpressionManagerSession(new LazyValue<>(() -> delegate.get().openSession(context)));
  }
}
