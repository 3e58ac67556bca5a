// Stand-in for the Mule runtime's connectivity service: only what this project calls.
package org.mule.stubs.services.connectivity;

import com.mulesoft.connectivity.mule.api.MuleConnectivityService;

public class DietConnectivityService implements MuleConnectivityService {

  @Override
  public String getName() {
    return "Connectivity DataWeave service";
  }
}
