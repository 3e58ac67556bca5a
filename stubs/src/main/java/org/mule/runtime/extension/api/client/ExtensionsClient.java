// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.client.source.SourceHandler;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.client.source.SourceResultHandler;
import org.mule.runtime.extension.api.runtime.operation.Result;

public interface ExtensionsClient {

  <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation,
                                                 Consumer<OperationParameterizer> parameters);

  <T, A> SourceHandler createSource(String extension, String source, Consumer<SourceResultHandler<T, A>> handler,
                                    Consumer<SourceParameterizer> parameters);
}
