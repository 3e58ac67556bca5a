// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.component.location;

import java.util.Optional;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface LocationPart {

  String getPartPath();

  Optional<TypedComponentIdentifier> getPartIdentifier();
}
