/*
 * Internal extension of the public domain configurer that adds the step which turns a class loader
 * resolver, deployment properties and Maven configuration into a FrameworkDomain.
 */
package org.mule.framework.internal.builder.domain;

import com.mulesoft.mule.framework.api.builder.FrameworkDomainConfigurer;

import java.util.Map;

import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;

public interface InternalFrameworkDomainConfigurer extends FrameworkDomainConfigurer {

  FrameworkDomain configure(ArtifactClassLoaderResolver classLoaderResolver, Map<String, String> deploymentProperties,
                            MavenConfiguration mavenConfiguration);

}
