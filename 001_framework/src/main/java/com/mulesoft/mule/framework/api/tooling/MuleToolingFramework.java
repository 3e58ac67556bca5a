package com.mulesoft.mule.framework.api.tooling;

import com.mulesoft.mule.framework.api.tooling.icon.IconsResult;
import com.mulesoft.mule.framework.api.tooling.sample.data.SampleDataSession;
import com.mulesoft.mule.framework.api.tooling.type.propagation.TypePropagationSession;
import com.mulesoft.mule.framework.api.tooling.type.resolution.TypeResolutionSession;
import com.mulesoft.mule.framework.api.tooling.value.ValueProviderSession;

import java.util.Map;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.ast.api.ArtifactAst;

/**
 * The design time operations of a {@link com.mulesoft.mule.framework.api.MuleFramework}: connectivity, types, values,
 * sample data and icons.
 */
public interface MuleToolingFramework {

  /**
   * Tests the connection described by the given parameterization.
   */
  ConnectionValidationResult testConnectivity(ExtensionModel extensionModel,
                                              ComponentParameterization<ConnectionProviderModel> parameterization);

  /**
   * Tests the connection of the configuration of the given name.
   */
  ConnectionValidationResult testConnectivity(String configName);

  /**
   * @return a session to resolve the types of the given component
   */
  TypeResolutionSession createTypeResolutionSession(ExtensionModel extensionModel, ComponentModel componentModel);

  /**
   * @return a session to propagate the types through the flows of the given application
   */
  TypePropagationSession createTypePropagationSession(ArtifactAst application);

  /**
   * @return a session to propagate the types through the flows of the deployable artifact
   */
  TypePropagationSession createTypePropagationSession();

  /**
   * @return the types of the bindings of the modules, by name
   */
  Map<String, MetadataType> getModuleBindings();

  /**
   * @return the types of the global bindings, by name
   */
  Map<String, MetadataType> getGlobalBindings();

  /**
   * @return a session to resolve the values of the parameters of the given model
   */
  ValueProviderSession createValueProviderSession(ExtensionModel extensionModel, ParameterizedModel parameterizedModel);

  /**
   * @return a session to get sample data of the components of the given extension
   */
  SampleDataSession createSampleDataSession(ExtensionModel extensionModel);

  /**
   * Removes the metadata of the configuration of the given name from the
   * {@link com.mulesoft.mule.framework.api.tooling.type.resolution.MetadataStorage}.
   *
   * @return whether anything was removed
   */
  boolean evictFromMetadataStorage(String configName);

  /**
   * @return the icons of the given extension
   */
  IconsResult getIconsFor(ExtensionModel extensionModel);

  /**
   * Releases the resources of this instance.
   */
  void close();
}
