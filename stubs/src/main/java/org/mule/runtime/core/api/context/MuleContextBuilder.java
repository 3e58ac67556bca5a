// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.context;

import java.util.Optional;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.config.bootstrap.ArtifactType;
import org.mule.runtime.core.internal.context.DefaultMuleContextBuilder;

public interface MuleContextBuilder {

  static MuleContextBuilder builder(ArtifactType artifactType) {
    // The artifact type is ignored here, whereas the Mule runtime's builder keeps it.
    return new DefaultMuleContextBuilder();
  }

  void setMuleConfiguration(MuleConfiguration muleConfiguration);

  void setFeatureFlaggingService(Optional<?> featureFlaggingService);

  void setExecutionClassLoader(ClassLoader executionClassLoader);

  MuleContext buildMuleContext();
}
