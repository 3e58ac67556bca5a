/*
 * Extends the public application configurer with an internal entry point. It builds a
 * FrameworkApplication from a class loader resolver, a dependency resolver obtained through a
 * Supplier, deployment properties and a Maven configuration, and it exposes an optional domain
 * framework.
 */
package org.mule.framework.internal.builder.application;

import com.mulesoft.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.mulesoft.mule.framework.api.dependency.DependencyResolver;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.module.artifact.activation.api.classloader.ArtifactClassLoaderResolver;

public interface InternalFrameworkApplicationConfigurer extends FrameworkApplicationConfigurer {

  /**
   * Implementations may restrict arguments. The refresh configurer, for example, throws unless
   * mavenConfiguration is null.
   */
  FrameworkApplication configure(ArtifactClassLoaderResolver classLoaderResolver,
                                 Supplier<DependencyResolver> dependencyResolver,
                                 Map<String, String> deploymentProperties,
                                 MavenConfiguration mavenConfiguration);

  Optional<InternalMuleFramework> getDomainFramework();
}
