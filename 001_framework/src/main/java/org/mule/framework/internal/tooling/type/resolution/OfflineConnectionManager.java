/*
 * A ConnectionManager for offline type resolution that never opens a connection. Each
 * testConnectivity overload returns a failed result holding an OfflineModeConnectionException,
 * while getConnection throws that exception. Callers that test first get a result, and callers
 * that connect directly get an exception. Binding calls are ignored and hasBinding always answers
 * false.
 */
package org.mule.framework.internal.tooling.type.resolution;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

final class OfflineConnectionManager implements ConnectionManager {

  @Override
  public ConnectionValidationResult testConnectivity(ConfigurationInstance configuration, boolean forceTest)
      throws IllegalArgumentException {
    return doTestconnectivity();
  }

  @Override
  public <C> ConnectionValidationResult testConnectivity(C value, ConnectionHandler<C> connectionHandler) {
    return doTestconnectivity();
  }

  @Override
  public ConnectionValidationResult testConnectivity(ConfigurationInstance configuration) throws IllegalArgumentException {
    return doTestconnectivity();
  }

  @Override
  public <C> ConnectionValidationResult testConnectivity(ConnectionProvider<C> connectionProvider) {
    return doTestconnectivity();
  }

  /**
   * Builds a new exception on each call and uses its fixed message as the failure message, so the
   * result's text and its exception match.
   */
  private ConnectionValidationResult doTestconnectivity() {
    OfflineModeConnectionException offlineException = new OfflineModeConnectionException();
    return ConnectionValidationResult.failure(offlineException.getMessage(), offlineException);
  }

  @Override
  public <C> ConnectionHandler<C> getConnection(Object config) throws ConnectionException {
    // Thrown rather than returned, because this method has no result type to report failure
    // through.
    throw new OfflineModeConnectionException();
  }

  @Override
  public <C> void bind(Object key, ConnectionProvider<C> connectionProvider) {
    // No op
  }

  @Override
  public boolean hasBinding(Object key) {
    // Since bind stores nothing, no key is ever bound.
    return false;
  }

  @Override
  public void unbind(Object key) {
    // No op
  }

}
