// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.connection;

public interface ConnectionProvider<C> {

  C connect() throws ConnectionException;

  void disconnect(C connection);

  ConnectionValidationResult validate(C connection);
}
