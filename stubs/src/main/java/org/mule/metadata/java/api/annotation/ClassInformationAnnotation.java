// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.java.api.annotation;

import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.mule.metadata.api.annotation.TypeAnnotation;

public record ClassInformationAnnotation(String classname, boolean instantiable, boolean defaultConstructor)
    implements TypeAnnotation {
  public ClassInformationAnnotation(Class<?> type) {
    this(type.getName(), !type.isInterface() && !Modifier.isAbstract(type.getModifiers()),
        Arrays.stream(type.getConstructors()).anyMatch(constructor -> constructor.getParameterCount() == 0));
  }

  public String getClassname() {
    return classname;
  }

  public boolean isInstantiable() {
    return instantiable;
  }

  public boolean hasDefaultConstructor() {
    return defaultConstructor;
  }
}
