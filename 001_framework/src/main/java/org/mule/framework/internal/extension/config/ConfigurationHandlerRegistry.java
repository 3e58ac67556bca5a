/*
 * Keeps configuration handlers keyed by name, with at most one handler per name. A read-write lock
 * wraps every access: registration, removal and closing take the write lock, so the check-then-put
 * in registration cannot interleave with another registration, while lookups share the read lock.
 */
package org.mule.framework.internal.extension.config;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationHandlerRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationHandlerRegistry.class);

  private final Map<String, ConfigurationHandler> configurationHandlers =
    new ConcurrentHashMap<>();

  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private final Lock readLock = readWriteLock.readLock();
  private final Lock writeLock = readWriteLock.writeLock();

  public void registerConfigurationHandler(ConfigurationHandler configurationHandler) {
    String name = configurationHandler.getName();
    writeLock.lock();
    try {
      // A duplicate name is rejected instead of replacing the handler already stored.
      if (configurationHandlers.containsKey(name)) {
        throw new IllegalStateException("A configuration named '" + name + "' already exists");
      }
      configurationHandlers.put(name, configurationHandler);
    } finally {
      writeLock.unlock();
    }
  }

  public void unregisterConfigurationHandler(ConfigurationHandler configurationHandler) {
    writeLock.lock();
    try {
      // Removal goes by name only, so it drops whatever handler holds that name, even a different
      // instance.
      configurationHandlers.remove(configurationHandler.getName());
    } finally {
      writeLock.unlock();
    }
  }

  public Optional<ConfigurationHandler> getConfigurationHandler(String name) {
    readLock.lock();
    try {
      return Optional.ofNullable(configurationHandlers.get(name));
    } finally {
      readLock.unlock();
    }
  }

  public boolean isRegistered(ConfigurationHandler configurationHandler) {
    String name = configurationHandler.getName();
    readLock.lock();
    try {
      ConfigurationHandler registered = configurationHandlers.get(name);
      if (registered == null) {
        return false;
      }

      // A matching name is not enough: the stored handler must also equal the one given.
      return registered.equals(configurationHandler);
    } finally {
      readLock.unlock();
    }
  }

  public void closeAllConfigs() {
    writeLock.lock();
    try {
      // A config that fails to close is logged and the loop goes on with the rest; entries stay in
      // the map afterwards.
      configurationHandlers.values().forEach(config -> {
        try {
          config.close();
        } catch (Exception e) {
          LOGGER.error(String.format("Could not close config %s during framework shutdown: %s"
            , config.getName(), e.getMessage()), e);
        }
      });
    } finally {
      writeLock.unlock();
    }
  }

}
