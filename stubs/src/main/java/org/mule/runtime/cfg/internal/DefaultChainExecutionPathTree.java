// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.cfg.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

public class DefaultChainExecutionPathTree implements ChainExecutionPathTree {

  public enum Kind {
    CHAIN, SOURCE, OPERATION, FLOW_REF, SCOPE, ROUTER
  }

  private final Kind kind;
  private final ComponentAst component;
  private final Optional<ComponentModel> ownerModel;
  private final DefaultChainExecutionPathTree source;
  private final List<DefaultChainExecutionPathTree> children;
  private final List<DefaultChainExecutionPathTree> errorHandlers;

  public DefaultChainExecutionPathTree(Kind kind, ComponentAst component, Optional<ComponentModel> ownerModel,
                                       DefaultChainExecutionPathTree source, List<DefaultChainExecutionPathTree> children,
                                       List<DefaultChainExecutionPathTree> errorHandlers) {
    this.kind = kind;
    this.component = component;
    this.ownerModel = ownerModel;
    this.source = source;
    this.children = children;
    this.errorHandlers = errorHandlers;
  }

  @Override
  public ComponentAst getComponentAst() {
    return component;
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return new ArrayList<>(children);
  }

  @Override
  public Optional<ComponentModel> getOwnerModel() {
    return ownerModel;
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    switch (kind) {
      case SOURCE:
        visitor.visitSource(this);
        break;
      case OPERATION:
        visitor.visitSimpleOperation(this);
        break;
      case FLOW_REF:
        visitor.visitReferencedOperation(this);
        children.forEach(chain -> chain.accept(visitor));
        visitor.finishReferencedOperation(this);
        break;
      case SCOPE:
        if (visitor.visitScope(this)) {
          children.forEach(chain -> chain.accept(visitor));
        }
        visitor.scopeFinished(this);
        break;
      case ROUTER:
        if (visitor.visitRouter(this)) {
          children.forEach(route -> route.accept(visitor));
        }
        visitor.routerFinished(this);
        break;
      default:
        acceptChain(visitor);
    }
  }

  private void acceptChain(ChainExecutionPathTreeVisitor visitor) {
    if (source != null) {
      source.accept(visitor);
    }
    for (DefaultChainExecutionPathTree processor : children) {
      processor.accept(visitor);
      // This stub tells the visitor after each processor that every error handler could be
      // invoked, always with a null error type, whereas the Mule runtime passes the error types
      // that the processor can raise.
      errorHandlers.forEach(handler -> visitor.errorHandlerCouldBeInvoked(handler, null));
      if ("raise-error".equals(processor.getComponentAst().getIdentifier().getName())) {
        visitor.chainInterruptedWithError(this);
        break;
      }
    }
    for (DefaultChainExecutionPathTree handler : errorHandlers) {
      if (visitor.errorHandlerStarted(handler)) {
        handler.acceptChain(visitor);
      }
      visitor.errorHandlerPropagationComplete(handler);
    }
  }
}
