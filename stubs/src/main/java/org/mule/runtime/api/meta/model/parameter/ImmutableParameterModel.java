// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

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
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public class ImmutableParameterModel implements ParameterModel {

  private final String name;
  private final String description;
  private final MetadataType type;
  private final boolean required;
  private final ExpressionSupport expressionSupport;
  private final Object defaultValue;
  private final ParameterRole role;
  private final boolean componentId;
  private final List<StereotypeModel> allowedStereotypes;
  private final Set<ModelProperty> modelProperties;

  public ImmutableParameterModel(String name, String description, MetadataType type, boolean required,
                                 ExpressionSupport expressionSupport, Object defaultValue, ParameterRole role,
                                 boolean componentId, List<StereotypeModel> allowedStereotypes,
                                 Set<ModelProperty> modelProperties) {
    this.name = name;
    this.description = description;
    this.type = type;
    this.required = required;
    this.expressionSupport = expressionSupport;
    this.defaultValue = defaultValue;
    this.role = role;
    this.componentId = componentId;
    this.allowedStereotypes = List.copyOf(allowedStereotypes);
    this.modelProperties = Set.copyOf(modelProperties);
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
    return false;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public boolean isOverrideFromConfig() {
    return false;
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
    return new ParameterDslConfiguration(true, !allowedStereotypes.isEmpty());
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return Optional.empty();
  }

  @Override
  public Optional<LayoutModel> getLayoutModel() {
    return Optional.empty();
  }

  @Override
  public Optional<ValueProviderModel> getValueProviderModel() {
    return Optional.empty();
  }

  @Override
  public List<StereotypeModel> getAllowedStereotypes() {
    return allowedStereotypes;
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.empty();
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return modelProperties;
  }
}
