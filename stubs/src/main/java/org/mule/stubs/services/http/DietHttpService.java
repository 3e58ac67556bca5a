// Stand-in for the Mule runtime's HTTP service: only what this project calls.
package org.mule.stubs.services.http;

import org.mule.runtime.http.api.HttpService;

public class DietHttpService implements HttpService {

  @Override
  public String getName() {
    return "HTTP EE service";
  }
}
