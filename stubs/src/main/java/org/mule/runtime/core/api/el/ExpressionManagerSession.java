// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.el;

import java.util.Iterator;

import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.ExpressionExecutionException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.expression.ExpressionRuntimeException;

public interface ExpressionManagerSession {

  TypedValue<?> evaluate(String expression) throws ExpressionExecutionException;

  TypedValue<?> evaluate(String expression, DataType expectedOutputType) throws ExpressionExecutionException;

  TypedValue<?> evaluate(String expression, long timeout) throws ExpressionExecutionException;

  TypedValue<?> evaluateLogExpression(String expression) throws ExpressionExecutionException;

  Iterator<TypedValue<?>> split(String expression);

  TypedValue<?> evaluate(CompiledExpression expression) throws ExpressionExecutionException;

  TypedValue<?> evaluate(CompiledExpression expression, DataType expectedOutputType) throws ExpressionExecutionException;

  TypedValue<?> evaluate(CompiledExpression expression, long timeout) throws ExpressionExecutionException;

  Iterator<TypedValue<?>> split(CompiledExpression expression);

  boolean evaluateBoolean(String expression, boolean nullReturnsTrue, boolean nonBooleanReturnsTrue)
      throws ExpressionRuntimeException;

  void close();
}
