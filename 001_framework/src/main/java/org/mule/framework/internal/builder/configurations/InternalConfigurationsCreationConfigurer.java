/*
 * Extends the public configurer contract with what the framework uses internally. configure
 * triggers creation of the properties resolver provider; getConfigurationProperties then reads it
 * back, alongside the AST held by the configurer.
 */
package org.mule.framework.internal.builder.configurations;

import com.mulesoft.mule.framework.api.builder.ConfigurationsCreationConfigurer;

import java.util.Map;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolverProvider;
import org.mule.runtime.core.api.config.ConfigurationException;

public interface InternalConfigurationsCreationConfigurer extends ConfigurationsCreationConfigurer {

  ArtifactAst getArtifactAst();

  ConfigurationPropertiesResolverProvider getConfigurationProperties();

  void configure(ArtifactAst artifactAst, ClassLoader resourceProviderClassLoader,
                 Map<String, String> deploymentProperties)
      throws InitialisationException,
      ConfigurationException;

}
