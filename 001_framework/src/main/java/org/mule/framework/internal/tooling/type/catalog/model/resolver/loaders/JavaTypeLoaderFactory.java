/*
 * Loads the Java class a shape names and builds its type with JavaTypeLoader. The class name is
 * the type identifier when one is given, else the trimmed shape text, read from a file or given as
 * content.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

import java.io.File;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.catalog.model.MetadataFormats;
import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.metadata.java.api.handler.DefaultTypeHandlerManagerFactory;

/**
 * Loads the type of a Java class, named by the type identifier or else by the shape's content, from the given
 * {@link ClassLoader}.
 */
public class JavaTypeLoaderFactory implements ShapeTypeLoaderFactory {

  private final ClassLoader classLoader;

  public JavaTypeLoaderFactory(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public String getTypeFormat() {
    return MetadataFormats.JAVA.getId();
  }

  @Override
  public String getLoaderFormat() {
    return MetadataFormats.JAVA.getId();
  }

  @Override
  public TypeLoader createTypeLoader(File file) {
    return new TextTypeLoader(file, this::loadClass);
  }

  @Override
  public TypeLoader createTypeLoader(String content) {
    return new TextTypeLoader(content, this::loadClass);
  }

  private Optional<MetadataType> loadClass(String content, String typeIdentifier) throws ClassNotFoundException {
    String className = typeIdentifier != null ? typeIdentifier : content.trim();
    // initialize=false loads the class without running its static initializers; a missing class
    // throws ClassNotFoundException, which TextTypeLoader rethrows as IllegalArgumentException.
    Class<?> type = Class.forName(className, false, classLoader);
    // A new JavaTypeLoader is built on every load, using the same class loader that found the
    // class.
    return Optional.of(new JavaTypeLoader(classLoader, new DefaultTypeHandlerManagerFactory()).load(type));
  }
}
