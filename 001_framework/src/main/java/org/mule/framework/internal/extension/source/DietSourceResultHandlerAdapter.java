/*
 * Wraps the runtime's source result handler so framework users see only framework types. getResult
 * passes straight through, and both completion methods return the delegate's future unchanged.
 */
package org.mule.framework.internal.extension.source;

import com.mulesoft.mule.framework.api.extension.source.SourceResultHandler;
import com.mulesoft.mule.framework.api.extension.source.fluent.SourceCallbackCommand;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

public class DietSourceResultHandlerAdapter<T, A> implements SourceResultHandler<T, A> {

  private final org.mule.runtime.extension.api.client.source.SourceResultHandler<T, A> delegate;

  public DietSourceResultHandlerAdapter(org.mule.runtime.extension.api.client.source.SourceResultHandler<T, A> delegate) {
    this.delegate = delegate;
  }

  @Override
  public Result<T, A> getResult() {
    return delegate.getResult();
  }

  @Override
  public CompletableFuture<Void> completeWithSuccess(Consumer<SourceCallbackCommand> command) {
    // The runtime supplies its own parameterizer p, and a new adapter is made around it on each
    // completion, so the caller's consumer works against SourceCallbackCommand instead.
    return delegate.completeWithSuccess(p -> command.accept(new DietSourceCallbackCommandAdapter(p)));
  }

  @Override
  public CompletableFuture<Void> completeWithError(Throwable exception, Consumer<SourceCallbackCommand> command) {
    // Same wrapping as the success path, with the exception handed to the delegate untouched.
    return delegate.completeWithError(exception, p -> command.accept(new DietSourceCallbackCommandAdapter(p)));
  }
}
