// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.connector;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public interface ConnectionManager {

  <C> void bind(Object config, ConnectionProvider<C> connectionProvider);

  boolean hasBinding(Object config);

  void unbind(Object config);

  <C> ConnectionHandler<C> getConnection(Object config) throws ConnectionException;

  <C> ConnectionValidationResult testConnectivity(ConnectionProvider<C> connectionProvider);

  <C> ConnectionValidationResult testConnectivity(C connection, ConnectionHandler<C> connectionHandler);

  ConnectionValidationResult testConnectivity(ConfigurationInstance configurationInstance) throws IllegalArgumentException;

  ConnectionValidationResult testConnectivity(ConfigurationInstance configurationInstance, boolean force)
      throws IllegalArgumentException;
}
