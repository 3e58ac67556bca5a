package org.mule.framework.internal.tooling.type.resolution;

import static java.lang.String.format;
import static java.util.Comparator.comparingInt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.property.MetadataKeyPartModelProperty;

/**
 * Builds the {@link MetadataKey} of a component from the values of its key part parameters, in their order: the first
 * part is the key, each next one the child of the previous.
 */
public class MetadataKeyDeclarationResolver {

  private final ComponentModel componentModel;
  private final Map<Pair<String, String>, Object> parameterValues;
  private final ExpressionManager expressionManager;

  /**
   * @param componentModel    the component whose key is resolved
   * @param parameterValues   the values of the component's parameters, by group name and parameter name
   * @param expressionManager evaluates the key parts given as expressions
   */
  public MetadataKeyDeclarationResolver(ComponentModel componentModel, Map<Pair<String, String>, Object> parameterValues,
                                        ExpressionManager expressionManager) {
    this.componentModel = componentModel;
    this.parameterValues = parameterValues;
    this.expressionManager = expressionManager;
  }

  /**
   * @return the key; not complete when a key part has no value; a complete {@code null} key when the component has no key
   *         parts
   * @throws ExpressionNotSupportedException if a key part is an expression that can't be evaluated without an event
   */
  public MetadataKeyResult resolveKeyResult() throws ExpressionNotSupportedException {
    List<Pair<ParameterGroupModel, ParameterModel>> keyParts = new ArrayList<>();
    for (ParameterGroupModel group : componentModel.getParameterGroupModels()) {
      for (ParameterModel parameter : group.getParameterModels()) {
        if (parameter.getModelProperty(MetadataKeyPartModelProperty.class).isPresent()) {
          keyParts.add(new Pair<>(group, parameter));
        }
      }
    }
    keyParts.sort(comparingInt(part -> part.getSecond().getModelProperty(MetadataKeyPartModelProperty.class).get().getOrder()));

    List<String> values = new ArrayList<>();
    List<String> missingParts = new ArrayList<>();
    for (Pair<ParameterGroupModel, ParameterModel> keyPart : keyParts) {
      String parameterName = keyPart.getSecond().getName();
      Object value = parameterValues.getOrDefault(new Pair<>(keyPart.getFirst().getName(), parameterName),
                                                  keyPart.getSecond().getDefaultValue());
      if (value == null) {
        missingParts.add(parameterName);
      } else if (missingParts.isEmpty()) {
        values.add(resolveValue(parameterName, value));
      }
    }

    MetadataKey metadataKey = buildKey(values);
    return missingParts.isEmpty() ? new MetadataKeyResult(metadataKey)
        : new MetadataKeyResult(metadataKey, format("Missing metadata key parts %s of component '%s'", missingParts,
                                                    componentModel.getName()));
  }

  private String resolveValue(String parameterName, Object value) throws ExpressionNotSupportedException {
    if (value instanceof String && expressionManager.isExpression((String) value)) {
      try {
        return String.valueOf(expressionManager.evaluate((String) value, BindingContext.builder().build()).getValue());
      } catch (RuntimeException e) {
        throw new ExpressionNotSupportedException(format("The metadata key part '%s' is an expression that can't be resolved without an event: %s",
                                                         parameterName, value),
                                                  e);
      }
    }
    return String.valueOf(value);
  }

  private static MetadataKey buildKey(List<String> values) {
    MetadataKeyBuilder key = null;
    for (int index = values.size() - 1; index >= 0; index--) {
      MetadataKeyBuilder part = MetadataKeyBuilder.newKey(values.get(index));
      if (key != null) {
        part.withChild(key);
      }
      key = part;
    }
    return key == null ? null : key.build();
  }
}
