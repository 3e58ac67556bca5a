/*
 * Implements the APIkit metadata service with a fixed name; asking it for a metadata builder
 * always throws UnsupportedOperationException.
 */
package org.mule.framework.internal.service.noop;

import org.mule.runtime.apikit.metadata.api.MetadataBuilder;
import org.mule.runtime.apikit.metadata.api.MetadataService;

public class NoOpApiKitMetadataService implements MetadataService {

  @Override
  public String getName() {
    return "NoOpApiKitMetadataService";
  }

  @Override
  public MetadataBuilder getApikitMetadataBuilder() {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }
}
