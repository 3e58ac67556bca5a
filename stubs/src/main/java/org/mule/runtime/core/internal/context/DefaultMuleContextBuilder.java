// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.context;

import java.util.Optional;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.context.MuleContextBuilder;

public class DefaultMuleContextBuilder implements MuleContextBuilder {

  private MuleConfiguration muleConfiguration;
  private ClassLoader executionClassLoader = Thread.currentThread().getContextClassLoader();

  @Override
  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    this.muleConfiguration = muleConfiguration;
  }

  @Override
  public void setFeatureFlaggingService(Optional<?> featureFlaggingService) {}

  @Override
  public void setExecutionClassLoader(ClassLoader executionClassLoader) {
    this.executionClassLoader = executionClassLoader;
  }

  @Override
  public MuleContext buildMuleContext() {
    return new DefaultMuleContext(muleConfiguration, executionClassLoader);
  }
}
