// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.util.List;

public interface UnionType extends MetadataType {

  List<MetadataType> getTypes();
}
