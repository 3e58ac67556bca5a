// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.metadata.api.cache;

import java.util.Optional;

import org.mule.runtime.api.parameterization.ComponentParameterization;

public interface ComponentParameterizationMetadataCacheIdGenerator {

  Optional<MetadataCacheId> getIdForComponentMetadata(ComponentParameterization<?> parameterization);

  Optional<MetadataCacheId> getIdForMetadataKeys(ComponentParameterization<?> parameterization);
}
