// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.runtime.config;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;

public interface ConfigurationInstance {

  <C> Optional<ConnectionProvider<C>> getConnectionProvider();

  Object getValue();
}
