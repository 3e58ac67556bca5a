// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.manager;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.extension.ExtensionManager;
import org.mule.runtime.module.extension.internal.manager.DefaultExtensionManager;

public class DefaultExtensionManagerFactory {

  public ExtensionManager create(MuleContext muleContext) {
    return new DefaultExtensionManager(muleContext);
  }
}
