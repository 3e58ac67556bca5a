// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ArtifactType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ImportedResource;
import org.mule.runtime.ast.api.util.BaseArtifactAst;

public class DefaultArtifactAst extends BaseArtifactAst {

  private final String artifactName;
  private final ArtifactType artifactType;
  private final Set<ExtensionModel> dependencies;
  private final ArtifactAst parent;
  private final List<ComponentAst> topLevelComponents;
  private final AtomicReference<UnaryOperator<String>> propertiesResolver;

  public DefaultArtifactAst(String artifactName, ArtifactType artifactType, Set<ExtensionModel> dependencies,
                            ArtifactAst parent, List<ComponentAst> topLevelComponents,
                            AtomicReference<UnaryOperator<String>> propertiesResolver) {
    this.artifactName = artifactName;
    this.artifactType = artifactType;
    this.dependencies = dependencies;
    this.parent = parent;
    this.topLevelComponents = topLevelComponents;
    this.propertiesResolver = propertiesResolver;
  }

  @Override
  public String getArtifactName() {
    return artifactName;
  }

  @Override
  public ArtifactType getArtifactType() {
    return artifactType;
  }

  @Override
  public Set<ExtensionModel> dependencies() {
    return dependencies;
  }

  @Override
  public Optional<ArtifactAst> getParent() {
    return Optional.ofNullable(parent);
  }

  @Override
  public List<ComponentAst> topLevelComponents() {
    return topLevelComponents;
  }

  @Override
  public void updatePropertiesResolver(UnaryOperator<String> newPropertiesResolver) {
    propertiesResolver.set(newPropertiesResolver);
  }

  /**
   * This stub always returns an empty collection. The real artifact lists the config resources
   * pulled in through import elements.
   */
  @Override
  public Collection<ImportedResource> getImportedResources() {
    return Collections.emptyList();
  }
}
