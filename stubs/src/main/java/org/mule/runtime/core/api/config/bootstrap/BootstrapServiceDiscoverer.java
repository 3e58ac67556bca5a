// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config.bootstrap;

import java.util.List;

@FunctionalInterface
public interface BootstrapServiceDiscoverer {

  List<BootstrapService> discover();
}
