// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.config.bootstrap.BootstrapServiceDiscoverer;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.extension.ExtensionManager;
import org.mule.runtime.core.api.lifecycle.LifecycleManager;

public interface MuleContext {

  ExtensionManager getExtensionManager();

  ExpressionManager getExpressionManager();

  MuleConfiguration getConfiguration();

  Injector getInjector();

  ClassLoader getExecutionClassLoader();

  CustomizationService getCustomizationService();

  BootstrapServiceDiscoverer getRegistryBootstrapServiceDiscoverer();

  void setBootstrapServiceDiscoverer(BootstrapServiceDiscoverer bootstrapServiceDiscoverer);

  void start() throws MuleException;

  void stop() throws MuleException;

  void dispose();

  boolean isStarted();

  LifecycleManager getLifecycleManager();
}
