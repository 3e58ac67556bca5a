/*
 * Offers one shared subclass of ServerNotificationManager that overrides nothing; the private
 * constructor leaves INSTANCE as the only instance.
 */
package org.mule.framework.internal.context.notification;

import org.mule.runtime.core.api.context.notification.ServerNotificationManager;

/**
 * {@link ServerNotificationManager} that fires no notification.
 */
public class NullServerNotificationManager extends ServerNotificationManager {

  public static final NullServerNotificationManager INSTANCE = new NullServerNotificationManager();

  private NullServerNotificationManager() {}
}
