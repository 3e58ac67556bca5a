// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.model.parameter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public class ImmutableParameterModel implements ParameterModel {

  private final String name;
  private final String description;
  private final MetadataType type;
  private final boolean dynamicType;
  private final boolean required;
  private final boolean overrideFromConfig;
  private final boolean componentId;
  private final ExpressionSupport expressionSupport;
  private final Object defaultValue;
  private final ParameterRole role;
  private final ParameterDslConfiguration dslConfiguration;
  private final DisplayModel displayModel;
  private final LayoutModel layoutModel;
  private final ValueProviderModel valueProviderModel;
  private final List<StereotypeModel> allowedStereotypes;
  private final Set<ModelProperty> modelProperties;
  private final DeprecationModel deprecationModel;

  public ImmutableParameterModel(String name, String description, MetadataType type, boolean dynamicType,
                                 boolean required, boolean overrideFromConfig, boolean componentId,
                                 ExpressionSupport expressionSupport, Object defaultValue, ParameterRole role,
                                 ParameterDslConfiguration dslConfiguration, DisplayModel displayModel,
                                 LayoutModel layoutModel, ValueProviderModel valueProviderModel,
                                 List<StereotypeModel> allowedStereotypes, Set<ModelProperty> modelProperties,
                                 DeprecationModel deprecationModel) {
    // The name is stored as given, even when null or blank; the Mule runtime's class rejects a
    // null or blank name when it is constructed.
    this.name = name;
    this.description = description;
    this.type = type;
    this.dynamicType = dynamicType;
    this.required = required;
    this.overrideFromConfig = overrideFromConfig;
    this.componentId = componentId;
    this.expressionSupport = expressionSupport;
    this.defaultValue = defaultValue;
    this.role = role;
    this.dslConfiguration = dslConfiguration;
    this.displayModel = displayModel;
    this.layoutModel = layoutModel;
    this.valueProviderModel = valueProviderModel;
    this.allowedStereotypes = allowedStereotypes;
    this.modelProperties = modelProperties;
    this.deprecationModel = deprecationModel;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public boolean hasDynamicType() {
    return dynamicType;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public boolean isOverrideFromConfig() {
    return overrideFromConfig;
  }

  @Override
  public boolean isComponentId() {
    return componentId;
  }

  @Override
  public ExpressionSupport getExpressionSupport() {
    return expressionSupport;
  }

  @Override
  public Object getDefaultValue() {
    return defaultValue;
  }

  @Override
  public ParameterRole getRole() {
    return role;
  }

  @Override
  public ParameterDslConfiguration getDslConfiguration() {
    return dslConfiguration;
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.ofNullable(displayModel);
  }

  @Override
  public Optional<LayoutModel> getLayoutModel() {
    return Optional.ofNullable(layoutModel);
  }

  @Override
  public Optional<ValueProviderModel> getValueProviderModel() {
    return Optional.ofNullable(valueProviderModel);
  }

  @Override
  public List<StereotypeModel> getAllowedStereotypes() {
    return allowedStereotypes;
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.ofNullable(deprecationModel);
  }
}
