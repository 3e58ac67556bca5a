// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api.util;

import java.util.stream.Stream;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;

public abstract class BaseArtifactAst implements ArtifactAst {

  @Override
  public Stream<ComponentAst> topLevelComponentsStream() {
    return Stream.concat(getParent().map(ArtifactAst::topLevelComponentsStream).orElse(Stream.empty()),
                         topLevelComponents().stream());
  }

  @Override
  public Stream<ComponentAst> recursiveStream() {
    return topLevelComponentsStream().flatMap(ComponentAst::recursiveStream);
  }
}
