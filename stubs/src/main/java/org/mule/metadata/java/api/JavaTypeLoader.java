// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.java.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.metadata.java.api.handler.DefaultTypeHandlerManagerFactory;

public class JavaTypeLoader implements ClassTypeLoader {

  private final BaseTypeBuilder typeBuilder = new BaseTypeBuilder(MetadataFormat.JAVA);

  /**
   * The class loader is ignored, and the handler factory below is dropped. Every enum also becomes
   * a plain string here, whereas the real loader uses its class loader and type handlers and keeps
   * the enum values.
   */
  public JavaTypeLoader(ClassLoader classLoader) {
  }

  public JavaTypeLoader(ClassLoader classLoader, DefaultTypeHandlerManagerFactory typeHandlerManagerFactory) {
    this(classLoader);
  }

  @Override
  public MetadataType load(Class<?> type) {
    return load(type, new HashSet<>());
  }

  private MetadataType load(Class<?> type, Set<Class<?>> loading) {
    if (type == void.class || type == Void.class) {
      return typeBuilder.voidType().build();
    }
    if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
      return typeBuilder.stringType().build();
    }
    if (type == boolean.class || type == Boolean.class) {
      return typeBuilder.booleanType().build();
    }
    if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
      return typeBuilder.numberType().build();
    }
    if (type.isArray()) {
      return typeBuilder.arrayType().of(load(type.getComponentType(), loading)).build();
    }
    if (Collection.class.isAssignableFrom(type)) {
      return typeBuilder.arrayType().of(typeBuilder.anyType().build()).build();
    }
    if (type == Object.class) {
      return typeBuilder.anyType().build();
    }
    ObjectTypeBuilder objectType = typeBuilder.objectType().id(type.getName()).with(new ClassInformationAnnotation(type));
    if (Map.class.isAssignableFrom(type)) {
      return objectType.open().build();
    }
    if (!type.getName().startsWith("java") && loading.add(type)) {
      for (Method method : Arrays.stream(type.getMethods()).sorted(Comparator.comparing(Method::getName))
          .toArray(Method[]::new)) {
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix > 0 && name.length() > prefix && method.getParameterCount() == 0
            && method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())) {
          objectType.addField().key(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1))
              .value(load(method.getReturnType(), loading));
        }
      }
      loading.remove(type);
    }
    return objectType.build();
  }
}
