// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.cfg.api;

import org.mule.runtime.api.message.ErrorType;

public interface ChainExecutionPathTreeVisitor {

  void visitSource(ChainExecutionPathTree source);

  void visitSimpleOperation(ChainExecutionPathTree operation);

  void visitReferencedOperation(ChainExecutionPathTree operation);

  void finishReferencedOperation(ChainExecutionPathTree operation);

  boolean visitScope(ChainExecutionPathTree scope);

  void scopeFinished(ChainExecutionPathTree scope);

  boolean visitRouter(ChainExecutionPathTree router);

  void routerFinished(ChainExecutionPathTree router);

  void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType);

  boolean errorHandlerStarted(ChainExecutionPathTree handler);

  void errorHandlerPropagationComplete(ChainExecutionPathTree handler);

  void chainInterruptedWithError(ChainExecutionPathTree chain);
}
