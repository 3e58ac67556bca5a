// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import org.mule.metadata.api.model.MetadataType;

public record ImportedTypeModel(MetadataType importedType) {

  public MetadataType getImportedType() {
    return importedType;
  }
}
