/*
 * Runs a connectivity test by connecting through a connection provider, injecting dependencies
 * into the new connection and asking the provider to validate it. Any exception raised while
 * building the provider, connecting, injecting or validating is turned into a failure validation
 * result instead of leaving the method. The first entry point builds its own provider and always
 * stops and disposes it afterwards. The second works on a provider supplied by the caller, so it
 * only disconnects and leaves the provider's lifecycle to the caller.
 */
package org.mule.framework.internal.tooling.connectivity;

import java.util.stream.Collectors;

import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;

/**
 * Command that verifies whether connectivity could be performed properly out of a {@link ConnectionProvider}.
 */
public class ConnectivityTestCommand extends AbstractWithConnectionProviderCommand {

  public ConnectionValidationResult execute(ExtensionModel extensionModel,
                                            ComponentParameterization<ConnectionProviderModel> connectionProviderParameterization,
                                            MuleContext muleContext,
                                            ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory) {
    // Both start as null so the finally block can tell how far the try got and release only what
    // was actually created.
    ConnectionProvider<Object> connectionProvider = null;
    Object connection = null;
    try {

      // Parameters are keyed by a pair, and only the name of the pair's second element is kept. If
      // two entries yield the same name, the collector throws, and the catch below reports that as
      // a failed test.
      connectionProvider =
          createConnectionProvider(connectionProviderParameterization.getModel(),
                                   connectionProviderParameterization.getParameters()
                                       .entrySet().stream()
                                       .collect(Collectors.toMap(entry -> entry.getKey().getSecond().getName(),
                                                                 entry -> entry.getValue())),
                                   extensionModel,
                                   muleContext,
                                   extensionDesignTimeResolversFactory);

      connection = connectionProvider.connect();

      // Injection runs before validation, so validate sees a fully initialised connection; a
      // MuleException from injection becomes a failure result.
      initialiseConnection(connection, muleContext.getInjector());
      return connectionProvider.validate(connection);
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Failed to perform connectivity test", e);
    } finally {
      // Disconnect only when connect returned a connection; stopAndDispose sits in an inner
      // finally so the provider is released even if disconnect throws, though that exception still
      // leaves the method.
      if (connectionProvider != null) {
        try {
          if (connection != null) {
            connectionProvider.disconnect(connection);
          }
        } finally {
          MuleFrameworkUtils.stopAndDispose(connectionProvider);
        }
      }
    }

  }

  /**
   * Runs the same connect, inject and validate steps as the overload above, on a caller-owned
   * provider.
   */
  public ConnectionValidationResult execute(ConnectionProvider<Object> connectionProvider, Injector injector) {
    Object connection = null;
    try {
      connection = connectionProvider.connect();
      initialiseConnection(connection, injector);
      return connectionProvider.validate(connection);
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Failed to perform connectivity test", e);
    } finally {
      if (connectionProvider != null) {
        if(connection != null)
        connectionProvider.disconnect(connection);
      }
    }
  }

  private void initialiseConnection(Object connection, Injector injector) throws MuleException {
    injector.inject(connection);
  }

}
