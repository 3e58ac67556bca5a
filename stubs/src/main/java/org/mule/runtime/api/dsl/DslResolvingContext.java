// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.dsl;

import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ExtensionModel;

public interface DslResolvingContext {

  static DslResolvingContext getDefault(Set<ExtensionModel> extensionModels) {
    return new DefaultDslResolvingContext(extensionModels);
  }

  Optional<ExtensionModel> getExtensionForType(String typeId);
}
