/*
 * Wraps an expression session that is created only when first needed. Every evaluation and split
 * call goes through delegate(), which takes the session from the supplied lazy value once and
 * caches it in a volatile field. close() shuts the underlying session only if it was ever
 * computed, so a session that was never used is never built just to be closed.
 */
package org.mule.framework.internal.el;

import java.util.Iterator;

import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.ExpressionExecutionException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.expression.ExpressionRuntimeException;

public class LazyExpressionManagerSession implements ExpressionManagerSession {

  /**
   * Source of the real session; its isComputed() flag lets close() tell whether a session already
   * exists.
   */
  private final LazyValue<ExpressionManagerSession> delegateSupplier;

  /**
   * Cached result of delegateSupplier; volatile so a thread that reads it as non-null also sees
   * the fully built session.
   */
  private volatile ExpressionManagerSession delegate;


  public LazyExpressionManagerSession(LazyValue<ExpressionManagerSession> delegateSupplier) {
    this.delegateSupplier = delegateSupplier;
  }

  @Override
  public TypedValue<?> evaluate(String expression) throws ExpressionExecutionException {
    return delegate().evaluate(expression);
  }

  @Override
  public TypedValue<?> evaluate(String expression, DataType expectedOutputType) throws ExpressionExecutionException {
    return delegate().evaluate(expression, expectedOutputType);
  }

  @Override
  public TypedValue<?> evaluate(String expression, long timeout) throws ExpressionExecutionException {
    return delegate().evaluate(expression, timeout);
  }

  @Override
  public TypedValue<?> evaluateLogExpression(String expression) throws ExpressionExecutionException {
    return delegate().evaluateLogExpression(expression);
  }

  @Override
  public Iterator<TypedValue<?>> split(String expression) {
    return delegate().split(expression);
  }

  @Override
  public TypedValue<?> evaluate(CompiledExpression expression) throws ExpressionExecutionException {
    return delegate().evaluate(expression);
  }

  @Override
  public TypedValue<?> evaluate(CompiledExpression expression, DataType expectedOutputType)
    throws ExpressionExecutionException {
    return delegate().evaluate(expression, expectedOutputType);
  }

  @Override
  public TypedValue<?> evaluate(CompiledExpression expression, long timeout) throws ExpressionExecutionException {
    return delegate().evaluate(expression, timeout);
  }

  public TypedValue<?> evaluateLogExpression(CompiledExpression expression) throws ExpressionExecutionException {
    return delegate().evaluate(expression);
  }

  @Override
  public Iterator<TypedValue<?>> split(CompiledExpression expression) {
    return delegate().split(expression);
  }

  @Override
  public void close() {
    // Skipping the close when nothing was computed avoids creating a session only to close it; the
    // test is repeated inside the same monitor that delegate() locks on.
    if (delegateSupplier.isComputed()) {
      synchronized (this) {
        if (delegateSupplier.isComputed()) {
          delegate().close();
        }
      }
    }
  }

  @Override
  public boolean evaluateBoolean(String expression, boolean nullReturnsTrue, boolean nonBooleanReturnsTrue)
    throws ExpressionRuntimeException {
    return delegate().evaluateBoolean(expression, nullReturnsTrue, nonBooleanReturnsTrue);
  }

  private ExpressionManagerSession delegate() {
    // Double-checked locking: the unlocked read keeps later calls lock-free, and the re-check
    // inside the monitor ensures only one first caller assigns the field.
    if (delegate == null) {
      synchronized (this) {
        if (delegate == null) {
          delegate = delegateSupplier.get();
        }
      }
    }

    return delegate;
  }
}
