// Stand-in for the Mule runtime's APIkit metadata service: only what this project calls.
package org.mule.stubs.services.apikit;

import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;

public class ApikitMetadataServiceProvider implements Supplier<Service> {

  @Override
  public Service get() {
    return new ApikitMetadataService();
  }
}
