// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.dsl;

import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.util.ExtensionMetadataTypeUtils;

class DefaultDslResolvingContext implements DslResolvingContext {

  private final Set<ExtensionModel> extensionModels;

  DefaultDslResolvingContext(Set<ExtensionModel> extensionModels) {
    this.extensionModels = extensionModels;
  }

  @Override
  public Optional<ExtensionModel> getExtensionForType(String typeId) {
    return extensionModels.stream()
        .filter(extensionModel -> extensionModel.getTypes().stream()
            .anyMatch(type -> ExtensionMetadataTypeUtils.getId(type).filter(typeId::equals).isPresent()))
        .findFirst();
  }
}
