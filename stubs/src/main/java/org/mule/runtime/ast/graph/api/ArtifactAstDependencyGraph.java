// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.graph.api;

import java.util.Set;

import org.mule.runtime.ast.api.ComponentAst;

public interface ArtifactAstDependencyGraph {

  Set<ComponentAst> getRequiredComponents(String componentName);
}
