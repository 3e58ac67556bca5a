// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.cfg.api;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.ast.api.ComponentAst;

public interface ChainExecutionPathTree {

  ComponentAst getComponentAst();

  List<ChainExecutionPathTree> children();

  Optional<ComponentModel> getOwnerModel();

  void accept(ChainExecutionPathTreeVisitor visitor);
}
