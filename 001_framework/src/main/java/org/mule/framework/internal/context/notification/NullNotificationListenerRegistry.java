/*
 * Offers one shared listener registry that declares no methods of its own; the private constructor
 * leaves INSTANCE as the only instance.
 */
package org.mule.framework.internal.context.notification;

import org.mule.runtime.api.notification.NotificationListenerRegistry;

/**
 * {@link NotificationListenerRegistry} that registers no listener.
 */
public class NullNotificationListenerRegistry implements NotificationListenerRegistry {

  public static final NullNotificationListenerRegistry INSTANCE = new NullNotificationListenerRegistry();

  private NullNotificationListenerRegistry() {}
}
