// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.property;

import java.util.List;

import org.mule.runtime.api.meta.model.ModelProperty;

public interface RequiredForMetadataModelProperty extends ModelProperty {

  List<String> getRequiredParameters();
}
