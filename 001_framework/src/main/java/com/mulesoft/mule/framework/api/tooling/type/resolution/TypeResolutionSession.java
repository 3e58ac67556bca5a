package com.mulesoft.mule.framework.api.tooling.type.resolution;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.metadata.MetadataKeysContainer;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.ast.api.ComponentAst;

/**
 * Resolves the metadata keys and the types of a component of an extension.
 */
public interface TypeResolutionSession extends AutoCloseable {

  /**
   * @return the metadata keys of the component, resolved with the given configuration
   */
  MetadataResult<MetadataKeysContainer> getMetadataKeys(
      ComponentParameterization<? extends ComponentModel> parameterization,
      Optional<ConfigurationHandler> configurationHandler)
      throws MetadataResolvingException, ConnectionException;

  /**
   * @return the metadata keys of the component, resolved with the configuration of the given name
   */
  MetadataResult<MetadataKeysContainer> getMetadataKeys(
      ComponentParameterization<? extends ComponentModel> parameterization, String configName)
      throws MetadataResolvingException, ConnectionException;

  /**
   * @return the input and output types of the component, resolved with the given configuration and overridden as the
   *         given key says
   */
  <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(
      ComponentParameterization<T> parameterization, Optional<ConfigurationHandler> configurationHandler,
      TypeOverrideKey typeOverrideKey)
      throws MetadataResolvingException, ConnectionException;

  /**
   * @return the input and output types of the component, resolved with the configuration of the given name and
   *         overridden as the given key says
   */
  <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(
      ComponentParameterization<T> parameterization, String configName, TypeOverrideKey typeOverrideKey)
      throws MetadataResolvingException, ConnectionException;

  /**
   * @return the {@link TypeOverrideKey} of the given component
   */
  TypeOverrideKey createTypeOverrideKey(ComponentAst componentAst);

  @Override
  void close();
}
