// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.util.List;
import java.util.Optional;

public interface FunctionType extends MetadataType {

  List<FunctionParameter> getParameters();

  Optional<MetadataType> getReturnType();
}
