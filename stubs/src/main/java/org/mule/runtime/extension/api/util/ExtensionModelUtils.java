// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.nested.NestedChainModel;
import org.mule.runtime.api.meta.model.nested.NestedRouteModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.extension.api.property.ClassLoaderModelProperty;

public final class ExtensionModelUtils {

  public static boolean canBeUsedImplicitly(ConnectionProviderModel connectionProviderModel) {
    return connectionProviderModel.getAllParameterModels().stream().noneMatch(ParameterModel::isRequired);
  }

  public static boolean supportsConnectivity(ExtensionModel extensionModel, ConfigurationModel configurationModel) {
    return !configurationModel.getConnectionProviders().isEmpty() || !extensionModel.getConnectionProviders().isEmpty();
  }

  public static Optional<ClassLoader> getExtensionClassLoader(ExtensionModel extensionModel) {
    return extensionModel.getModelProperty(ClassLoaderModelProperty.class).map(ClassLoaderModelProperty::getClassLoader);
  }

  public static boolean isScope(ComponentModel componentModel) {
    return componentModel.getNestedComponents().size() == 1
        && componentModel.getNestedComponents().get(0) instanceof NestedChainModel;
  }

  public static boolean isRouter(ComponentModel componentModel) {
    return componentModel.getNestedComponents().stream().anyMatch(NestedRouteModel.class::isInstance);
  }

  public static List<ParameterizedModel> getElementModels(ExtensionModel extensionModel) {
    List<ParameterizedModel> models = new ArrayList<>(extensionModel.getConfigurationModels());
    models.addAll(extensionModel.getConnectionProviders());
    models.addAll(extensionModel.getOperationModels());
    models.addAll(extensionModel.getSourceModels());
    models.addAll(extensionModel.getConstructModels());
    for (ConfigurationModel configurationModel : extensionModel.getConfigurationModels()) {
      models.addAll(configurationModel.getConnectionProviders());
      models.addAll(configurationModel.getOperationModels());
      models.addAll(configurationModel.getSourceModels());
    }
    return models;
  }
}
