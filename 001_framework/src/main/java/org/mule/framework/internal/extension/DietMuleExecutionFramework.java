/*
 * Runs extension operations and creates message sources through the framework's ExtensionsClient,
 * passing each call through a CloseChecker tied to the framework. An operation request is built by
 * letting the caller's consumer fill a DietOperationCommand, then handed to the client with the
 * command's parameterize method as the parameter callback. Sources follow the same pattern, are
 * wrapped in an adapter, and are kept in a SourceHandlerRegistry so that close() can dispose every
 * source created here.
 */
package org.mule.framework.internal.extension;

import com.mulesoft.mule.framework.api.execution.MuleExecutionFramework;
import com.mulesoft.mule.framework.api.extension.operation.fluent.OperationCommand;
import com.mulesoft.mule.framework.api.extension.source.SourceHandler;
import com.mulesoft.mule.framework.api.extension.source.SourceResultHandler;
import com.mulesoft.mule.framework.api.extension.source.fluent.SourceCreationCommand;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.operation.fluent.DietOperationCommand;
import org.mule.framework.internal.extension.source.DietSourceHandlerAdapter;
import org.mule.framework.internal.extension.source.DietSourceResultHandlerAdapter;
import org.mule.framework.internal.extension.source.SourceHandlerRegistry;
import org.mule.framework.internal.extension.source.fluent.DietSourceCreationCommand;
import org.mule.framework.internal.util.CloseChecker;
import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class DietMuleExecutionFramework implements MuleExecutionFramework {

  private final CloseChecker closer;
  private final InternalMuleFramework muleFramework;
  private final ExtensionsClient extensionsClient;
  private final SourceHandlerRegistry sourceHandlerRegistry;

  public DietMuleExecutionFramework(InternalMuleFramework muleFramework) {
    this.muleFramework = muleFramework;
    this.extensionsClient = muleFramework.getExtensionsClient();
    this.sourceHandlerRegistry = new SourceHandlerRegistry();
    this.closer = new CloseChecker("DietMuleExecutionFramework", muleFramework);
  }

  public <T, A> CompletableFuture<Result<T, A>> executeOperation(String extensionName,
                                                                 Consumer<OperationCommand> command) {

    // The extension must be loaded before the command is built; the caller's consumer runs with
    // the thread's original class loader, and only the client call runs with the execution class
    // loader.
    return closer.withLifecycleCheck(() -> {
      MuleFrameworkUtils.assertExtensionModelLoaded(muleFramework, extensionName);

      Thread currentThread = Thread.currentThread();
      ClassLoader originalClassLoader = currentThread.getContextClassLoader();

      DietOperationCommand request = new DietOperationCommand(muleFramework);
      command.accept(request);

      // The execution class loader is set just around the client call and restored in finally, so
      // the caller's thread gets its own loader back even when execute throws.
      currentThread.setContextClassLoader(muleFramework.getExecutionClassLoader());
      try {
        return extensionsClient.execute(extensionName, request.getOperationName(), request::parameterize);
      } finally {
        currentThread.setContextClassLoader(originalClassLoader);
      }
    });
  }

  public <T, A> SourceHandler createSource(String extensionName,
                                           Consumer<SourceCreationCommand> command,
                                           Consumer<SourceResultHandler<T, A>> sourceResultHandlerConsumer) {

    return closer.withLifecycleCheck(() -> {
      MuleFrameworkUtils.assertExtensionModelLoaded(muleFramework, extensionName);

      DietSourceCreationCommand request = new DietSourceCreationCommand(muleFramework);
      command.accept(request);
      // Each result handler from the client is adapted and passed to the caller's consumer through
      // the lifecycle check, so results arriving later are checked again at delivery time and not
      // only at creation.
      SourceHandler sourceHandler = new DietSourceHandlerAdapter(extensionsClient.createSource(extensionName, request.getSourceName(),
                                                                                               h -> closer.withLifecycleCheck(sourceResultHandlerConsumer::accept, new DietSourceResultHandlerAdapter(h)),
                                                                                               request::parameterize));
      // Registering is what lets close() reach this source when disposing all handlers.
      sourceHandlerRegistry.registerSourceHandler(sourceHandler);

      return sourceHandler;
    });
  }

  public void close() {
    // Disposal of every registered source is handed to closer.close as the action to run on
    // shutdown.
    closer.close(sourceHandlerRegistry::disposeAllSourceHandlers);
  }
}
