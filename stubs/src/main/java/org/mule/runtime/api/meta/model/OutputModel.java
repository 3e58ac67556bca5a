// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.DescribedObject;

public interface OutputModel extends DescribedObject, EnrichableModel {

  MetadataType getType();

  boolean hasDynamicType();
}
