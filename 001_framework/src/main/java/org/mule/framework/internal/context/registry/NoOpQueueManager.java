package org.mule.framework.internal.context.registry;

import java.util.Optional;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.util.queue.QueueConfiguration;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * Empty implementation for {@link QueueManager} meant to be used in TOOLING usage mode.
 */
public class NoOpQueueManager implements QueueManager {

  @Override
  public void start() throws MuleException {
    // Nothing to do here
  }

  @Override
  public void stop() throws MuleException {
    // Nothing to do here
  }

  @Override
  public QueueSession getQueueSession() {
    throw new UnsupportedOperationException("QueueManager not avilable for TOOLING usage mode");
  }

  @Override
  public void setDefaultQueueConfiguration(QueueConfiguration queueConfig) {
    // Nothing to do here
  }

  @Override
  public void setQueueConfiguration(String name, QueueConfiguration config) {
    // Nothing to do here
  }

  @Override
  public Optional<QueueConfiguration> getQueueConfiguration(String queueName) {
    throw new UnsupportedOperationException("QueueManager not avilable for TOOLING usage mode");
  }
}
