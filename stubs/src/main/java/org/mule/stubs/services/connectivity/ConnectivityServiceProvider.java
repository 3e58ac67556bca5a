// Stand-in for the Mule runtime's connectivity service: only what this project calls.
package org.mule.stubs.services.connectivity;

import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;

public class ConnectivityServiceProvider implements Supplier<Service> {

  @Override
  public Service get() {
    return new DietConnectivityService();
  }
}
