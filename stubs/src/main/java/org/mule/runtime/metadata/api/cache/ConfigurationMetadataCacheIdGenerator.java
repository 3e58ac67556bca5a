// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.metadata.api.cache;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.ast.api.ComponentAst;

public interface ConfigurationMetadataCacheIdGenerator {

  Optional<MetadataCacheId> getConfigMetadataCacheId(String configName, boolean justProviders);

  void addConfigurations(List<ComponentAst> configAsts);
}
