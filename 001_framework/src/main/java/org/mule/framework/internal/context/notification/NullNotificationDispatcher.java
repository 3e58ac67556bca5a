/*
 * Offers one shared dispatcher that declares no methods of its own; the private constructor leaves
 * INSTANCE as the only instance.
 */
package org.mule.framework.internal.context.notification;

import org.mule.runtime.api.notification.NotificationDispatcher;

/**
 * {@link NotificationDispatcher} that dispatches nothing.
 */
public class NullNotificationDispatcher implements NotificationDispatcher {

  public static final NullNotificationDispatcher INSTANCE = new NullNotificationDispatcher();

  private NullNotificationDispatcher() {}
}
