// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.metadata;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface PropagatedParameterTypeResolver {

  PropagatedParameterTypeResolver NO_OP = parameterName -> Optional.empty();

  Optional<MetadataType> getResolvedType(String parameterName) throws MetadataResolvingException;
}
