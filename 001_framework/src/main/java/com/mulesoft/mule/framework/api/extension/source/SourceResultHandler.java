package com.mulesoft.mule.framework.api.extension.source;

import com.mulesoft.mule.framework.api.extension.source.fluent.SourceCallbackCommand;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * A result produced by a source, to be completed by its receiver.
 *
 * @param <T> the type of the output
 * @param <A> the type of the attributes
 */
public interface SourceResultHandler<T, A> {

  /**
   * @return the produced result
   */
  Result<T, A> getResult();

  /**
   * Completes the processing of the result successfully, with the callback parameters of the given command.
   */
  CompletableFuture<Void> completeWithSuccess(Consumer<SourceCallbackCommand> command);

  /**
   * Completes the processing of the result with the given error, with the callback parameters of the given command.
   */
  CompletableFuture<Void> completeWithError(Throwable exception, Consumer<SourceCallbackCommand> command);
}
