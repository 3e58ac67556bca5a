// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.privileged.registry;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

public final class LegacyRegistryUtils {

  public static void registerObject(MuleContext muleContext, String key, Object value) throws RegistrationException {
    DefaultMuleContext context = (DefaultMuleContext) muleContext;
    if (context.isInitialised()) {
      try {
        LifecycleUtils.initialiseIfNeeded(value, true, muleContext);
      } catch (InitialisationException e) {
        throw new RegistrationException(e);
      }
    }
    context.getRegistry().registerObject(key, value);
  }

  public static <T> T lookupObject(MuleContext muleContext, Class<T> type) {
    return ((DefaultMuleContext) muleContext).getRegistry().lookupByType(type).orElse(null);
  }
}
