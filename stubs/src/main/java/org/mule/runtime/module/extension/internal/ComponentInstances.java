// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.module.extension.api.loader.ImplementingTypeModelProperty;

public final class ComponentInstances {

  public static Map<String, Object> parameters(ComponentParameterization<?> parameterization) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameterization.forEachParameter((group, parameter, value) -> parameters.put(parameter.getName(), value));
    return parameters;
  }

  @SuppressWarnings("unchecked")
  public static <T> T instantiate(EnrichableModel model, Map<String, ?> parameters) {
    Class<?> type = model.getModelProperty(ImplementingTypeModelProperty.class)
        .orElseThrow(() -> new IllegalArgumentException("No implementing type for '" + ((NamedObject) model).getName() + "'"))
        .getType();
    return (T) instantiate(type, parameters);
  }

  public static Object instantiate(Class<?> type, Map<String, ?> parameters) {
    try {
      Object instance = type.getConstructor().newInstance();
      for (Class<?> current = type; current != null; current = current.getSuperclass()) {
        for (Field field : current.getDeclaredFields()) {
          if (parameters.containsKey(field.getName()) && parameters.get(field.getName()) != null) {
            field.setAccessible(true);
            field.set(instance, convert(parameters.get(field.getName()), field.getType()));
          }
        }
      }
      return instance;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create an instance of " + type.getName(), e);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Object value, Class<?> type) {
    if (!(value instanceof String) || type == String.class || type == Object.class) {
      return value;
    }
    String text = ((String) value).trim();
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(text);
    }
    if (type == long.class || type == Long.class) {
      return Long.valueOf(text);
    }
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(text);
    }
    if (type == double.class || type == Double.class) {
      return Double.valueOf(text);
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class<Enum>) type, text);
    }
    return value;
  }
}
