package com.mulesoft.mule.framework.api.execution;

import com.mulesoft.mule.framework.api.extension.operation.fluent.OperationCommand;
import com.mulesoft.mule.framework.api.extension.source.SourceHandler;
import com.mulesoft.mule.framework.api.extension.source.SourceResultHandler;
import com.mulesoft.mule.framework.api.extension.source.fluent.SourceCreationCommand;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Executes the operations and runs the sources of the extensions of a
 * {@link com.mulesoft.mule.framework.api.MuleFramework}.
 */
public interface MuleExecutionFramework {

  /**
   * Executes the operation of the given extension described by the given command.
   */
  <T, A> CompletableFuture<Result<T, A>> executeOperation(String extensionName, Consumer<OperationCommand> command);

  /**
   * Creates and starts the source of the given extension described by the given command; each result it produces is
   * given to the handler consumer.
   */
  <T, A> SourceHandler createSource(String extensionName, Consumer<SourceCreationCommand> command,
                                    Consumer<SourceResultHandler<T, A>> sourceResultHandlerConsumer);

  /**
   * Stops the created sources.
   */
  void close();
}
