// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config.bootstrap;

import java.util.Properties;

public class PropertiesBootstrapService implements BootstrapService {

  private final ClassLoader classLoader;
  private final Properties properties;

  public PropertiesBootstrapService(ClassLoader classLoader, Properties properties) {
    this.classLoader = classLoader;
    this.properties = properties;
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public Object instantiateClass(String className) throws Exception {
    return Class.forName(className, true, classLoader).getConstructor().newInstance();
  }
}
