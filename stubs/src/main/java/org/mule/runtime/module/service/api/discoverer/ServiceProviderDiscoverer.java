// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.discoverer;

import java.util.List;

public interface ServiceProviderDiscoverer {

  List<ServiceAssembly> discover() throws ServiceResolutionError;
}
