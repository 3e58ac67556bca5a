// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.mule.runtime.api.meta.model.ExtensionModel;

public interface ArtifactAst {

  String getArtifactName();

  ArtifactType getArtifactType();

  Set<ExtensionModel> dependencies();

  Optional<ArtifactAst> getParent();

  List<ComponentAst> topLevelComponents();

  Stream<ComponentAst> topLevelComponentsStream();

  Stream<ComponentAst> recursiveStream();

  void updatePropertiesResolver(UnaryOperator<String> newPropertiesResolver);

  Collection<ImportedResource> getImportedResources();
}
