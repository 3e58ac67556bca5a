/*
 * Extends MuleFramework with an internal view of the framework that exposes the runtime services,
 * the two class loaders, the context, the registry, metadata storage and cache-id generators, and
 * lookups for configurations and their handlers, together with the start calls. It holds only
 * abstract declarations, so how results are obtained depends on the implementation.
 */
package org.mule.framework.internal;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.util.Collection;
import java.util.Optional;

import org.mule.framework.internal.builder.artifact.FrameworkDeployableArtifact;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.apikit.metadata.api.MetadataService;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.metadata.api.cache.ComponentParameterizationMetadataCacheIdGenerator;
import org.mule.runtime.metadata.api.cache.ConfigurationMetadataCacheIdGenerator;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;
import org.mule.runtime.module.service.api.manager.ServiceManager;

public interface InternalMuleFramework extends MuleFramework {

  ConnectionManager getConnectionManager();

  ExpressionLanguageMetadataService getExpressionLanguageMetadataService();

  MetadataService getApiKitMetadataService();

  ExtensionsClient getExtensionsClient();

  ConfigurationProperties getConfigurationProperties();

  /**
   * Redeclares the supertype method, so callers of this interface get the result typed as
   * ExpressionManager.
   */
  @Override
  ExpressionManager getExpressionManager();

  /**
   * The execution and deployable class loaders are exposed through separate accessors, so callers
   * must choose which one they need.
   */
  ClassLoader getExecutionClassLoader();

  ClassLoader getDeployableClassLoader();

  MuleContext getMuleContext();

  ServiceManager getServiceManager();

  Registry getRegistry();

  ExtensionDesignTimeResolversFactory getExtensionDesignTimeResolversFactory();

  MetadataStorage getMetadataStorage();

  ComponentParameterizationMetadataCacheIdGenerator getIdGenerator();

  ConfigurationMetadataCacheIdGenerator getConfigIdGenerator();

  boolean isRegistered(ConfigurationHandler configurationHandler);

  FrameworkDeployableArtifact getFrameworkDeployableArtifact();

  Collection<ComponentAst> getConfigurations();

  /**
   * Returns an Optional, so a name with no matching handler can be reported without returning
   * null.
   */
  Optional<ConfigurationHandler> getConfigurationHandler(String name);

  void start() throws MuleException;

  /**
   * IllegalStateException is unchecked, so callers are not forced to handle the failure this
   * method declares.
   */
  void assertStarted() throws IllegalStateException;

}
