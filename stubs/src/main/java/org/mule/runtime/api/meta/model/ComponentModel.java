// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public interface ComponentModel extends ParameterizedModel, ComposableModel, EnrichableModel {

  StereotypeModel getStereotype();

  Set<ErrorModel> getErrorModels();

  ComponentVisibility getVisibility();

  Optional<DisplayModel> getDisplayModel();

  Optional<DeprecationModel> getDeprecationModel();
}
