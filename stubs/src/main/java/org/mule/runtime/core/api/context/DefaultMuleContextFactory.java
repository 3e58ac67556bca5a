// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.context;

import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationBuilder;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

public class DefaultMuleContextFactory {

  public MuleContext createMuleContext(List<ConfigurationBuilder> configurationBuilders, MuleContextBuilder muleContextBuilder)
      throws MuleException {
    DefaultMuleContext muleContext = (DefaultMuleContext) muleContextBuilder.buildMuleContext();
    for (ConfigurationBuilder configurationBuilder : configurationBuilders) {
      configurationBuilder.configure(muleContext);
    }
    muleContext.initialise();
    return muleContext;
  }
}
