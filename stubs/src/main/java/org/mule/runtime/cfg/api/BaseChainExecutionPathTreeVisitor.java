// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.cfg.api;

import org.mule.runtime.api.message.ErrorType;

public class BaseChainExecutionPathTreeVisitor implements ChainExecutionPathTreeVisitor {

  @Override
  public void visitSource(ChainExecutionPathTree source) {}

  @Override
  public void visitSimpleOperation(ChainExecutionPathTree operation) {}

  @Override
  public void visitReferencedOperation(ChainExecutionPathTree operation) {}

  @Override
  public void finishReferencedOperation(ChainExecutionPathTree operation) {}

  @Override
  public boolean visitScope(ChainExecutionPathTree scope) {
    return true;
  }

  @Override
  public void scopeFinished(ChainExecutionPathTree scope) {}

  @Override
  public boolean visitRouter(ChainExecutionPathTree router) {
    return true;
  }

  @Override
  public void routerFinished(ChainExecutionPathTree router) {}

  @Override
  public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {}

  @Override
  public boolean errorHandlerStarted(ChainExecutionPathTree handler) {
    return true;
  }

  @Override
  public void errorHandlerPropagationComplete(ChainExecutionPathTree handler) {}

  @Override
  public void chainInterruptedWithError(ChainExecutionPathTree chain) {}
}
