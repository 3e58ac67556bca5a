// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.util.DataSize;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.registry.LegacyRegistryUtils;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.client.source.SourceCallbackParameterizer;
import org.mule.runtime.extension.api.client.source.SourceHandler;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.client.source.SourceResultHandler;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;
import org.mule.runtime.module.extension.api.runtime.ExtensionComponent;
import org.mule.runtime.module.extension.internal.ComponentInstances;

public class DefaultExtensionsClient implements ExtensionsClient {

  private final MuleContext muleContext;

  public DefaultExtensionsClient(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation,
                                                        Consumer<OperationParameterizer> parameters) {
    CompletableFuture<Result<T, A>> future = new CompletableFuture<>();
    ClientParameterizer parameterizer = new ClientParameterizer();
    parameters.accept(parameterizer);
    try (ClientConnection connection = new ClientConnection(parameterizer)) {
      ExtensionModel extensionModel = extension(extension);
      ExtensionComponent component = ComponentInstances.instantiate(component(extensionModel, operation, Stream
          .concat(extensionModel.getOperationModels().stream(),
                  extensionModel.getConfigurationModels().stream().flatMap(config -> config.getOperationModels().stream()))),
                                                                    parameterizer.parameters);
      future.complete((Result<T, A>) (Result<?, ?>) component.execute(connection.getConfig(), connection.getConnection()));
    } catch (Exception e) {
      future.completeExceptionally(e);
    }
    return future;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T, A> SourceHandler createSource(String extension, String source, Consumer<SourceResultHandler<T, A>> handler,
                                           Consumer<SourceParameterizer> parameters) {
    ClientParameterizer parameterizer = new ClientParameterizer();
    parameters.accept(parameterizer);
    ExtensionModel extensionModel = extension(extension);
    ExtensionComponent component = ComponentInstances.instantiate(component(extensionModel, source, Stream
        .concat(extensionModel.getSourceModels().stream(),
                extensionModel.getConfigurationModels().stream().flatMap(config -> config.getSourceModels().stream()))),
                                                                  parameterizer.parameters);
    SourceHandler sourceHandler = new SourceHandler() {

      private ClientConnection connection;

      @Override
      public synchronized void start() {
        if (connection != null) {
          return;
        }
        try {
          connection = new ClientConnection(parameterizer);
          component.start(connection.getConfig(), connection.getConnection(),
                          (result, callback) -> handler.accept(new SourceResultHandler<T, A>() {

                            @Override
                            public Result<T, A> getResult() {
                              return (Result<T, A>) (Result<?, ?>) result;
                            }

                            @Override
                            public CompletableFuture<Void> completeWithSuccess(Consumer<SourceCallbackParameterizer> callbackParameters) {
                              return complete(callback, null, callbackParameters);
                            }

                            @Override
                            public CompletableFuture<Void> completeWithError(Throwable exception,
                                                                             Consumer<SourceCallbackParameterizer> callbackParameters) {
                              return complete(callback, exception, callbackParameters);
                            }
                          }));
        } catch (Exception e) {
          throw new MuleRuntimeException(e);
        }
      }

      @Override
      public synchronized void stop() {
        component.stop();
        if (connection != null) {
          connection.close();
          connection = null;
        }
      }

      @Override
      public void dispose() {
        stop();
      }
    };
    sourceHandler.start();
    return sourceHandler;
  }

  private static CompletableFuture<Void> complete(BiConsumer<Throwable, Map<String, Object>> callback, Throwable exception,
                                                  Consumer<SourceCallbackParameterizer> callbackParameters) {
    ClientParameterizer parameterizer = new ClientParameterizer();
    callbackParameters.accept(parameterizer);
    try {
      callback.accept(exception, parameterizer.parameters);
      return CompletableFuture.completedFuture(null);
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  private ExtensionModel extension(String extension) {
    return muleContext.getExtensionManager().getExtension(extension)
        .orElseThrow(() -> new IllegalArgumentException("Extension '" + extension + "' is not registered"));
  }

  private static ComponentModel component(ExtensionModel extensionModel, String name,
                                          Stream<? extends ComponentModel> components) {
    return components.filter(model -> model.getName().equals(name)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Extension '" + extensionModel.getName() + "' has no component '"
            + name + "'"));
  }

  private class ClientConnection implements AutoCloseable {

    private final ClientParameterizer parameterizer;
    private final Object config;
    private ConnectionHandler<Object> connectionHandler;

    ClientConnection(ClientParameterizer parameterizer) {
      this.parameterizer = parameterizer;
      this.config = parameterizer.configurationName == null ? null
          : muleContext.getExtensionManager().getConfigurationProvider(parameterizer.configurationName)
              .orElseThrow(() -> new IllegalArgumentException("No configuration named '" + parameterizer.configurationName + "'"))
              .get(CoreEvent.nullEvent());
    }

    Object getConfig() {
      return config == null ? null : ((ConfigurationInstance) config).getValue();
    }

    Object getConnection() throws ConnectionException, InterruptedException {
      if (config == null || !((ConfigurationInstance) config).getConnectionProvider().isPresent()) {
        return null;
      }
      ConnectionManager connectionManager = LegacyRegistryUtils.lookupObject(muleContext, ConnectionManager.class);
      for (int attempt = 0;; attempt++) {
        try {
          connectionHandler = connectionManager.getConnection(getConfig());
          return connectionHandler.getConnection();
        } catch (ConnectionException e) {
          if (parameterizer.reconnectionAttempts >= 0 && attempt >= parameterizer.reconnectionAttempts) {
            throw e;
          }
          Thread.sleep(parameterizer.reconnectionFrequency);
        }
      }
    }

    @Override
    public void close() {
      if (connectionHandler != null) {
        connectionHandler.release();
      }
    }
  }

  private static class ClientParameterizer implements OperationParameterizer, SourceParameterizer, SourceCallbackParameterizer {

    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private String configurationName;
    private int reconnectionAttempts;
    private long reconnectionFrequency;

    @Override
    public void withParameter(String parameterName, Object value) {
      parameters.put(parameterName, value);
    }

    @Override
    public void withParameter(String parameterGroup, String parameterName, Object value) {
      // The group name is dropped, so two parameters with the same name in different groups
      // overwrite each other in one map, unlike the Mule runtime parameterizer, which keeps the
      // group with each value.
      parameters.put(parameterName, value);
    }

    @Override
    public void withConfigRef(String configurationName) {
      this.configurationName = configurationName;
    }

    @Override
    public void withSimpleReconnection(int frequency, int maxAttempts) {
      reconnectionFrequency = frequency;
      reconnectionAttempts = maxAttempts;
    }

    @Override
    public void reconnectingForever(int frequency) {
      reconnectionFrequency = frequency;
      reconnectionAttempts = -1;
    }

    /**
     * This and the other streaming, back-pressure and scheduling settings below have empty bodies
     * and record nothing, unlike the Mule runtime parameterizer, which applies them to the
     * component it runs.
     */
    @Override
    public void withInMemoryRepeatableStreaming(DataSize initialBufferSize, DataSize bufferSizeIncrement,
                                                DataSize maxBufferSize) {}

    @Override
    public void withFileStoreRepeatableStreaming(DataSize maxInMemorySize) {}

    @Override
    public void withInMemoryRepeatableIterables(int initialBufferSize, int bufferSizeIncrement, int maxBufferSize) {}

    @Override
    public void withFileStoreRepeatableIterables(int maxInMemoryInstances) {}

    @Override
    public void withBackPressureMode(BackPressureMode backPressureMode) {}

    @Override
    public void withFixedSchedulingStrategy(long frequency, TimeUnit timeUnit, long startDelay) {}

    @Override
    public void withCronSchedulingStrategy(String expression, String timeZone) {}
  }
}
