// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client.source;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

public interface SourceResultHandler<T, A> {

  Result<T, A> getResult();

  CompletableFuture<Void> completeWithSuccess(Consumer<SourceCallbackParameterizer> parameters);

  CompletableFuture<Void> completeWithError(Throwable exception, Consumer<SourceCallbackParameterizer> parameters);
}
