// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;

import static java.util.stream.Collectors.toList;

import org.mule.runtime.api.meta.DescribedObject;
import org.mule.runtime.api.meta.NamedObject;

public interface ParameterizedModel extends NamedObject, DescribedObject {

  List<ParameterGroupModel> getParameterGroupModels();

  default List<ParameterModel> getAllParameterModels() {
    return getParameterGroupModels().stream().flatMap(group -> group.getParameterModels().stream()).collect(toList());
  }
}
