// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.util.queue;

import java.util.Optional;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

public interface QueueManager extends Startable, Stoppable {

  QueueSession getQueueSession();

  void setDefaultQueueConfiguration(QueueConfiguration queueConfiguration);

  void setQueueConfiguration(String queueName, QueueConfiguration queueConfiguration);

  Optional<QueueConfiguration> getQueueConfiguration(String queueName);
}
