/*
 * Extends the public ConfigurationHandler with access to the wrapped ConfigurationProvider and a
 * disposal check.
 */
package org.mule.framework.internal.extension.config;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;

public interface InternalConfigurationHandler extends ConfigurationHandler {

  ConfigurationProvider getConfigurationProvider();

  boolean isDisposed();

}
