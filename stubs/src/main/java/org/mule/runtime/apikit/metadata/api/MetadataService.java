// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.apikit.metadata.api;

import org.mule.runtime.api.service.Service;

public interface MetadataService extends Service {

  MetadataBuilder getApikitMetadataBuilder();
}
