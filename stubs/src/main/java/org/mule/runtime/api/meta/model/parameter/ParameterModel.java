// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.DescribedObject;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public interface ParameterModel extends NamedObject, DescribedObject, EnrichableModel {

  MetadataType getType();

  boolean hasDynamicType();

  boolean isRequired();

  boolean isOverrideFromConfig();

  boolean isComponentId();

  ExpressionSupport getExpressionSupport();

  Object getDefaultValue();

  ParameterRole getRole();

  ParameterDslConfiguration getDslConfiguration();

  Optional<DisplayModel> getDisplayModel();

  Optional<LayoutModel> getLayoutModel();

  Optional<ValueProviderModel> getValueProviderModel();

  List<StereotypeModel> getAllowedStereotypes();

  Optional<DeprecationModel> getDeprecationModel();
}
