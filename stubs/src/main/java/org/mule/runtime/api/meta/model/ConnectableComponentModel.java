// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.Set;

import org.mule.runtime.api.meta.model.notification.NotificationModel;

public interface ConnectableComponentModel extends ComponentModel, HasOutputModel {

  boolean requiresConnection();

  boolean isTransactional();

  boolean supportsStreaming();

  Set<NotificationModel> getNotificationModels();
}
