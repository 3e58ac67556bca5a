// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public interface TypeLoader {

  Optional<MetadataType> load(String typeIdentifier);

  Optional<MetadataType> load(String typeIdentifier, String typeAlias);
}
