// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.el;

import java.util.Iterator;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;

public class DefaultExpressionManager implements ExtendedExpressionManager {

  private final LazyValue<ExpressionLanguage> expressionLanguage;

  public DefaultExpressionManager(Registry registry) {
    this.expressionLanguage = new LazyValue<>(() -> registry.lookupByType(DefaultExpressionLanguageFactoryService.class)
        .orElseThrow(() -> new IllegalStateException("No expression language service is registered"))
        .create());
  }

  @Override
  public boolean isExpression(String expression) {
    String trimmed = expression.trim();
    return trimmed.startsWith("#[") && trimmed.endsWith("]");
  }

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    String trimmed = expression.trim();
    return expressionLanguage.get()
        .evaluate(isExpression(trimmed) ? trimmed.substring(2, trimmed.length() - 1) : trimmed, context);
  }

  @Override
  public ExpressionManagerSession openSession(BindingContext context) {
    return new ExpressionManagerSession() {

      @Override
      public TypedValue<?> evaluate(String expression) {
        return DefaultExpressionManager.this.evaluate(expression, context);
      }

      @Override
      public TypedValue<?> evaluate(String expression, DataType expectedOutputType) {
        // The expected output type is ignored here, so no conversion happens as it does in the
        // Mule runtime's session.
        return evaluate(expression);
      }

      @Override
      public TypedValue<?> evaluate(String expression, long timeout) {
        // The timeout is ignored here, whereas the Mule runtime enforces it.
        return evaluate(expression);
      }

      @Override
      public TypedValue<?> evaluateLogExpression(String expression) {
        return evaluate(expression);
      }

      @Override
      public Iterator<TypedValue<?>> split(String expression) {
        // Splitting throws here, whereas the Mule runtime's session splits the result into an
        // iterator.
        throw new UnsupportedOperationException("split");
      }

      @Override
      public TypedValue<?> evaluate(CompiledExpression expression) {
        // Compiled expressions throw here, whereas the Mule runtime's session evaluates them.
        throw new UnsupportedOperationException("compiled expressions");
      }

      @Override
      public TypedValue<?> evaluate(CompiledExpression expression, DataType expectedOutputType) {
        throw new UnsupportedOperationException("compiled expressions");
      }

      @Override
      public TypedValue<?> evaluate(CompiledExpression expression, long timeout) {
        throw new UnsupportedOperationException("compiled expressions");
      }

      @Override
      public Iterator<TypedValue<?>> split(CompiledExpression expression) {
        throw new UnsupportedOperationException("split");
      }

      @Override
      public boolean evaluateBoolean(String expression, boolean nullReturnsTrue, boolean nonBooleanReturnsTrue) {
        Object value = evaluate(expression).getValue();
        if (value == null) {
          return nullReturnsTrue;
        }
        if (value instanceof Boolean || value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false")) {
          return Boolean.parseBoolean(value.toString());
        }
        return nonBooleanReturnsTrue;
      }

      @Override
      public void close() {}
    };
  }
}
