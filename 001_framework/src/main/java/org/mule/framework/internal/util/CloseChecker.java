/*
 * Guards an object's operations against use before the framework starts or after the object is
 * closed. Operations hold the read lock, so several can run at once. close takes the write lock,
 * so it waits for running operations and blocks new ones until it ends.
 */
package org.mule.framework.internal.util;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.mule.framework.internal.InternalMuleFramework;

public final class CloseChecker {

  private final String objectName;
  private final InternalMuleFramework muleFramework;

  /**
   * closed is checked first, so after a completed close the message says "is closed". If
   * closeAction throws, closing stays true and closed stays false, so later calls report "is being
   * closed".
   */
  private volatile boolean closing = false;
  private volatile boolean closed = false;
  private final ReadWriteLock closeLock = new ReentrantReadWriteLock();

  public CloseChecker(String objectName, InternalMuleFramework muleFramework) {
    this.objectName = objectName;
    this.muleFramework = muleFramework;
  }

  public <T> T withLifecycleCheck(Supplier<T> closure) {
    closeLock.readLock().lock();
    try {
      // The framework check runs before this object's own flags, so a stopped framework fails
      // first.
      muleFramework.assertStarted();
      if (closed) {
        throw new IllegalStateException(objectName + " is closed");
      }
      if (closing) {
        throw new IllegalStateException(objectName + " is being closed");
      }
      return closure.get();
    } finally {
      closeLock.readLock().unlock();
    }
  }

  /**
   * Wraps the consumer as a supplier that returns t, which is discarded, so it gets the same lock
   * and checks.
   */
  public <T> void withLifecycleCheck(Consumer<T> closure, T t) {
    withLifecycleCheck(() -> {
      closure.accept(t);
      return t;
    });
  }

  /**
   * Nothing stops repeated calls, and each call runs its action again.
   */
  public void close(Runnable closeAction) {
    closeLock.writeLock().lock();
    try {
      closing = true;
      closeAction.run();
      closed = true;
    } finally {
      closeLock.writeLock().unlock();
    }
  }

  public void close() {
    close(() -> {
      // no action by default
    });
  }
}
