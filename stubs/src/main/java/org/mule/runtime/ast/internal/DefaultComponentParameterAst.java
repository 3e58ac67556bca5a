// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.internal;

import static org.mule.runtime.api.meta.ExpressionSupport.REQUIRED;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.ast.api.ComponentParameterAst;

public class DefaultComponentParameterAst implements ComponentParameterAst {

  private final ParameterGroupModel groupModel;
  private final ParameterModel model;
  private final Object rawValue;
  private final boolean defaultValue;
  private final AtomicReference<UnaryOperator<String>> propertiesResolver;

  public DefaultComponentParameterAst(ParameterGroupModel groupModel, ParameterModel model, Object rawValue,
                                      boolean defaultValue, AtomicReference<UnaryOperator<String>> propertiesResolver) {
    this.groupModel = groupModel;
    this.model = model;
    this.rawValue = rawValue;
    this.defaultValue = defaultValue;
    this.propertiesResolver = propertiesResolver;
  }

  @Override
  public <T> Either<String, T> getValue() {
    Object value = rawValue;
    if (value instanceof String && ((String) value).contains("${")) {
      value = propertiesResolver.get().apply((String) value);
    }
    if (value instanceof String && ((String) value).startsWith("#[") && ((String) value).endsWith("]")) {
      return Either.left(((String) value).substring(2, ((String) value).length() - 1));
    } else if (value instanceof String && REQUIRED == model.getExpressionSupport()) {
      return Either.left((String) value);
    }
    return Either.right((T) (value instanceof String ? typed((String) value) : value));
  }

  private Object typed(String value) {
    try {
      if (model.getType() instanceof BooleanType) {
        return Boolean.valueOf(value);
      } else if (model.getType() instanceof NumberType) {
        String className = model.getType().getAnnotation(ClassInformationAnnotation.class)
            .map(ClassInformationAnnotation::getClassname).orElse("");
        if (className.matches("long|java.lang.Long")) {
          return Long.valueOf(value);
        } else if (className.matches("double|java.lang.Double")) {
          return Double.valueOf(value);
        }
        return Integer.valueOf(value);
      }
    } catch (NumberFormatException e) {
      return value;
    }
    return value;
  }

  @Override
  public ParameterModel getModel() {
    return model;
  }

  @Override
  public ParameterGroupModel getGroupModel() {
    return groupModel;
  }

  @Override
  public boolean isDefaultValue() {
    return defaultValue;
  }
}
