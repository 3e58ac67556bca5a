/*
 * Wraps a ConfigurationProvider as an InternalConfigurationHandler whose name is the provider's
 * name. Closing it marks it disposed and hands it to a callback supplied at construction.
 */
package org.mule.framework.internal.extension.config;

import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;

public class DietConfigurationHandler implements InternalConfigurationHandler {

  private final ConfigurationProvider configurationProvider;
  private final Consumer<InternalConfigurationHandler> disposeCallback;
  /**
   * Only close sets this flag, and it never goes back to false.
   */
  private boolean disposed = false;

  public DietConfigurationHandler(ConfigurationProvider configurationProvider,
                                  Consumer<InternalConfigurationHandler> disposeCallback) {
    this.configurationProvider = configurationProvider;
    this.disposeCallback = disposeCallback;
  }

  @Override
  public ConfigurationProvider getConfigurationProvider() {
    return configurationProvider;
  }

  @Override
  public String getName() {
    return configurationProvider.getName();
  }

  @Override
  public void close() throws Exception {
    // The flag is set before the callback runs, so the callback already sees isDisposed return
    // true on this handler.
    this.disposed = true;
    this.disposeCallback.accept(this);
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }
}
