/*
 * Keeps the source handlers given to it so that all of them can be stopped and disposed together
 * at shutdown.
 */
package org.mule.framework.internal.extension.source;

import com.mulesoft.mule.framework.api.extension.source.SourceHandler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceHandlerRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(SourceHandlerRegistry.class);
  private final Set<SourceHandler> sourceHandlers = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Synchronized so the contains check and the add happen as one step; a handler equal to one
   * already held is refused with IllegalStateException.
   */
  public synchronized void registerSourceHandler(SourceHandler sourceHandler) {
    if (sourceHandlers.contains(sourceHandler)) {
      throw new IllegalStateException("SourceHandler '" + sourceHandler.toString() + "' already exists");
    }
    sourceHandlers.add(sourceHandler);
  }

  public synchronized void disposeAllSourceHandlers() {
    // Stop and dispose each have their own try block, so a failed stop still leads to dispose, and
    // one failing handler does not keep the rest from shutting down.
    sourceHandlers.forEach(source -> {
      try {
        source.stop();
      } catch (Exception e) {
        LOGGER.error(String.format("Could not stop source %s during framework shutdown: %s", source, e.getMessage()), e);
      }
      try {
        source.dispose();
      } catch (Exception e) {
        LOGGER.error(String.format("Could not dsipose source %s during framework shutdown: %s", source, e.getMessage()), e);
      }
    });
  }
}
