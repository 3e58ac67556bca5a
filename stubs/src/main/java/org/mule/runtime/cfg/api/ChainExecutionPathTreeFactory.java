// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.cfg.api;

import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ERROR_HANDLER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SCOPE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SOURCE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.internal.DefaultChainExecutionPathTree;
import org.mule.runtime.cfg.internal.DefaultChainExecutionPathTree.Kind;

public class ChainExecutionPathTreeFactory {

  private final ArtifactAst artifact;

  public ChainExecutionPathTreeFactory(ArtifactAst artifact) {
    this.artifact = artifact;
  }

  public ChainExecutionPathTree generateFor(ComponentAst flow) {
    Set<String> expanding = new HashSet<>();
    flow.getComponentId().ifPresent(expanding::add);
    return chain(flow, Optional.empty(), true, expanding);
  }

  private DefaultChainExecutionPathTree chain(ComponentAst component, Optional<ComponentModel> ownerModel,
                                              boolean withSource, Set<String> expanding) {
    DefaultChainExecutionPathTree source = null;
    List<DefaultChainExecutionPathTree> processors = new ArrayList<>();
    List<DefaultChainExecutionPathTree> errorHandlers = new ArrayList<>();
    Optional<ComponentModel> model = component.getModel(ComponentModel.class);
    for (ComponentAst child : component.directChildren()) {
      if (SOURCE.equals(child.getComponentType())) {
        source = withSource ? node(Kind.SOURCE, child, model, List.of()) : null;
      } else if (ERROR_HANDLER.equals(child.getComponentType())) {
        child.directChildrenStream()
            .forEach(handler -> errorHandlers.add(chain(handler, child.getModel(ComponentModel.class), false, expanding)));
      } else {
        processors.add(processor(child, model, expanding));
      }
    }
    return new DefaultChainExecutionPathTree(Kind.CHAIN, component, ownerModel, source, processors, errorHandlers);
  }

  private DefaultChainExecutionPathTree processor(ComponentAst component, Optional<ComponentModel> ownerModel,
                                                  Set<String> expanding) {
    Optional<ComponentModel> model = component.getModel(ComponentModel.class);
    if (SCOPE.equals(component.getComponentType())) {
      return node(Kind.SCOPE, component, ownerModel, List.of(chain(component, model, false, expanding)));
    } else if (ROUTER.equals(component.getComponentType())) {
      List<DefaultChainExecutionPathTree> routes = new ArrayList<>();
      component.directChildrenStream().forEach(route -> routes.add(chain(route, model, false, expanding)));
      return node(Kind.ROUTER, component, ownerModel, routes);
    } else if ("flow-ref".equals(component.getIdentifier().getName())) {
      Optional<ComponentAst> referenced = component.getParameters().stream()
          .filter(parameter -> parameter.getModel().getName().equals("name"))
          .map(parameter -> parameter.getValue().getRight())
          .flatMap(name -> artifact.topLevelComponentsStream()
              .filter(topLevel -> topLevel.getComponentId().map(id -> id.equals(name)).orElse(false)))
          .findFirst();
      List<DefaultChainExecutionPathTree> inlined = new ArrayList<>();
      referenced.filter(flow -> expanding.add(flow.getComponentId().get())).ifPresent(flow -> {
        inlined.add(chain(flow, ownerModel, false, expanding));
        expanding.remove(flow.getComponentId().get());
      });
      return node(Kind.FLOW_REF, component, ownerModel, inlined);
    }
    return node(Kind.OPERATION, component, ownerModel, List.of());
  }

  private static DefaultChainExecutionPathTree node(Kind kind, ComponentAst component, Optional<ComponentModel> ownerModel,
                                                    List<DefaultChainExecutionPathTree> children) {
    return new DefaultChainExecutionPathTree(kind, component, ownerModel, null, children, List.of());
  }
}
