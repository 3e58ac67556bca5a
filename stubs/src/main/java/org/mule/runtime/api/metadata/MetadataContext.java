// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;

public interface MetadataContext {

  <C> Optional<C> getConfig();

  <C> Optional<C> getConnection() throws ConnectionException;

  Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext();

  Optional<RouterOutputMetadataContext> getRouterOutputMetadataContext();
}
