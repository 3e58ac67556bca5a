package com.mulesoft.mule.framework.api.tooling.type.propagation;

import java.util.concurrent.CompletableFuture;

/**
 * Propagates the types of the events through the flows of an application.
 */
public interface TypePropagationSession {

  /**
   * @return the types of the events up to the target of the given request
   */
  CompletableFuture<TypePropagationResult> resolveAndPropagateTypes(TypePropagationRequest request);

  /**
   * Releases the resources of this session.
   */
  void close();
}
