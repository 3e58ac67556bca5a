// Stand-in for the Mule runtime's HTTP service: only what this project calls.
package org.mule.stubs.services.http;

import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;

public class HttpServiceProvider implements Supplier<Service> {

  @Override
  public Service get() {
    return new DietHttpService();
  }
}
