// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.parameterization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.util.Pair;

public final class ComponentParameterization<T extends ParameterizedModel> {

  private final T model;
  private final Map<Pair<ParameterGroupModel, ParameterModel>, Object> parameters;
  private final ComponentIdentifier componentIdentifier;

  private ComponentParameterization(T model, Map<Pair<ParameterGroupModel, ParameterModel>, Object> parameters,
      ComponentIdentifier componentIdentifier) {
    this.model = model;
    this.parameters = parameters;
    this.componentIdentifier = componentIdentifier;
  }

  public static <T extends ParameterizedModel> Builder<T> builder(T model) {
    return new Builder<>(model);
  }

  public T getModel() {
    return model;
  }

  public Map<Pair<ParameterGroupModel, ParameterModel>, Object> getParameters() {
    return parameters;
  }

  public Object getParameter(String parameterGroupName, String parameterName) {
    return parameters.entrySet().stream()
        .filter(entry -> entry.getKey().getFirst().getName().equals(parameterGroupName)
            && entry.getKey().getSecond().getName().equals(parameterName))
        .map(Map.Entry::getValue)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  public void forEachParameter(ParameterAction action) {
    parameters.forEach((key, value) -> action.accept(key.getFirst(), key.getSecond(), value));
  }

  public Optional<ComponentIdentifier> getComponentIdentifier() {
    return Optional.ofNullable(componentIdentifier);
  }

  public interface ParameterAction {

    void accept(ParameterGroupModel parameterGroupModel, ParameterModel parameterModel, Object value);
  }

  public static final class Builder<T extends ParameterizedModel> {

    private final T model;
    private final Map<Pair<ParameterGroupModel, ParameterModel>, Object> parameters = new LinkedHashMap<>();
    private ComponentIdentifier componentIdentifier;

    private Builder(T model) {
      this.model = model;
    }

    public Builder<T> withParameter(String parameterName, Object value) {
      ParameterGroupModel group = model.getParameterGroupModels().stream()
          .filter(candidate -> candidate.getParameterModels().stream()
              .anyMatch(parameter -> parameter.getName().equals(parameterName)))
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException(
              "Parameter '" + parameterName + "' not found in '" + model.getName() + "'"));
      return withParameter(group.getName(), parameterName, value);
    }

    public Builder<T> withParameter(String parameterGroupName, String parameterName, Object value) {
      ParameterGroupModel group = model.getParameterGroupModels().stream()
          .filter(candidate -> candidate.getName().equals(parameterGroupName))
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException(
              "Parameter group '" + parameterGroupName + "' not found in '" + model.getName() + "'"));
      ParameterModel parameter = group.getParameterModels().stream()
          .filter(candidate -> candidate.getName().equals(parameterName))
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException(
              "Parameter '" + parameterName + "' not found in group '" + parameterGroupName + "'"));
      parameters.put(new Pair<>(group, parameter), value);
      return this;
    }

    public Builder<T> withComponentIdentifier(ComponentIdentifier componentIdentifier) {
      this.componentIdentifier = componentIdentifier;
      return this;
    }

    public ComponentParameterization<T> build() {
      return new ComponentParameterization<>(model, new LinkedHashMap<>(parameters), componentIdentifier);
    }
  }
}
