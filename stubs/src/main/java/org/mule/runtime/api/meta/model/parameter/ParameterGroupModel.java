// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.DescribedObject;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;

public interface ParameterGroupModel extends NamedObject, DescribedObject, EnrichableModel {

  List<ParameterModel> getParameterModels();

  List<ExclusiveParametersModel> getExclusiveParametersModels();

  boolean isShowInDsl();

  Optional<DisplayModel> getDisplayModel();

  Optional<LayoutModel> getLayoutModel();
}
