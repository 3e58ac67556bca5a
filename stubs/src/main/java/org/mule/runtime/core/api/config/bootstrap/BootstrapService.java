// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config.bootstrap;

import java.util.Properties;

public interface BootstrapService {

  Properties getProperties();

  Object instantiateClass(String className) throws Exception;
}
