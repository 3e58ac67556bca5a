// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.connection;

import java.util.List;
import java.util.Optional;

public interface HasConnectionProviderModels {

  List<ConnectionProviderModel> getConnectionProviders();

  default Optional<ConnectionProviderModel> getConnectionProviderModel(String name) {
    return getConnectionProviders().stream().filter(model -> model.getName().equals(name)).findFirst();
  }
}
