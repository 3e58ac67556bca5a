// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.MuleContext;
import org.slf4j.Logger;

public final class LifecycleUtils {

  public static void initialiseIfNeeded(Object object) throws InitialisationException {
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }

  public static void initialiseIfNeeded(Object object, MuleContext muleContext) throws InitialisationException {
    initialiseIfNeeded(object, true, muleContext);
  }

  public static void initialiseIfNeeded(Object object, boolean inject, MuleContext muleContext)
      throws InitialisationException {
    if (inject && object != null) {
      try {
        muleContext.getInjector().inject(object);
      } catch (MuleException e) {
        throw new InitialisationException(e);
      }
    }
    initialiseIfNeeded(object);
  }

  public static void startIfNeeded(Object object) throws MuleException {
    if (object instanceof Startable) {
      ((Startable) object).start();
    }
  }

  public static void stopIfNeeded(Object object) throws MuleException {
    if (object instanceof Stoppable) {
      ((Stoppable) object).stop();
    }
  }

  public static void disposeIfNeeded(Object object, Logger logger) {
    if (object instanceof Disposable) {
      try {
        ((Disposable) object).dispose();
      } catch (Exception e) {
        logger.warn("Could not dispose " + object, e);
      }
    }
  }
}
