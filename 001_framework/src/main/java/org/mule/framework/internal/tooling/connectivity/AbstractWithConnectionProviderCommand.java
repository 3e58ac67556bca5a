package org.mule.framework.internal.tooling.connectivity;

import java.util.Map;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic command with common methods related to operations that use a {@link ConnectionProvider} in order to connect to a
 * provider.
 */
public abstract class AbstractWithConnectionProviderCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractWithConnectionProviderCommand.class);

  /**
   * Creates a connection provider in order to perform a command operation. It is necessary to {@link MuleContext} and
   * {@link ExtensionDesignTimeResolversFactory} since lifecycle hooks and dependency injection are performed as part of the
   * connection provider creation.
   *
   * @param connectionProviderModel   the connection provider component defintion
   * @param parameters                the parameters of the component in order to perform provider configuration
   * @param actingExtensionModel      the extension model that describes the connection provider
   * @param muleContext               the Mule context in order to initialise the {@link ConnectionProvider}
   * @param extensionDesignTimeResolversFactory                the meta information dependencies needed in order to perform a proper connection provider creation
   * @return the connection provider for the corresponding parameterized connection provider
   * @throws Exception when either it could not be created the connection provider or one of either initialisation or start phases fail
   */
  protected ConnectionProvider<Object> createConnectionProvider(ConnectionProviderModel connectionProviderModel,
                                                                Map<String, Object> parameters,
                                                                ExtensionModel actingExtensionModel,
                                                                MuleContext muleContext,
                                                                ExtensionDesignTimeResolversFactory extensionDesignTimeResolversFactory)
      throws Exception {
    // Every provider created here gets the same fixed configuration name, whatever the model.
    ConnectionProvider<Object> connectionProvider =
        extensionDesignTimeResolversFactory.createConnectionProvider(actingExtensionModel, connectionProviderModel, parameters,
                                                                     "diet-tooling-cfg");

    try {
      // Passing true makes this step perform dependency injection as well as initialisation, using
      // the given Mule context.
      LifecycleUtils.initialiseIfNeeded(connectionProvider, true, muleContext);
    } catch (InitialisationException e) {
      // Dispose before rethrowing. The caller never receives the provider, so nothing else could
      // release it.
      LifecycleUtils.disposeIfNeeded(connectionProvider, LOGGER);
      throw e;
    }
    try {
      // Start runs only after initialisation succeeded. A start failure is also disposed before
      // rethrowing, for the same reason.
      LifecycleUtils.startIfNeeded(connectionProvider);
    } catch (Exception e) {
      LifecycleUtils.disposeIfNeeded(connectionProvider, LOGGER);
      throw e;
    }
    // The caller gets an initialised and started provider and becomes responsible for stopping and
    // disposing it.
    return connectionProvider;

  }
}
