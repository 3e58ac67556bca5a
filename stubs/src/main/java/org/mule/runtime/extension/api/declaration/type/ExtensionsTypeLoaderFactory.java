// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.declaration.type;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.java.api.JavaTypeLoader;

public final class ExtensionsTypeLoaderFactory {

  private static final ExtensionsTypeLoaderFactory DEFAULT = new ExtensionsTypeLoaderFactory();

  public static ExtensionsTypeLoaderFactory getDefault() {
    return DEFAULT;
  }

  public ClassTypeLoader createTypeLoader(ClassLoader classLoader) {
    return new JavaTypeLoader(classLoader);
  }
}
