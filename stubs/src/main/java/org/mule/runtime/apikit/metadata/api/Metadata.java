// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.apikit.metadata.api;

import java.util.Optional;

import org.mule.metadata.api.model.FunctionType;

public interface Metadata {

  Optional<FunctionType> getMetadataForFlow(String flowName);
}
