// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.descriptor;

import java.util.Map;

public interface BaseInputMetadataDescriptor {

  Map<String, ParameterMetadataDescriptor> getAllParameters();
}
