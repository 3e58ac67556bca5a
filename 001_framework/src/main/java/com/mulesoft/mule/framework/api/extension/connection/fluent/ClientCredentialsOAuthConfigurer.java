package com.mulesoft.mule.framework.api.extension.connection.fluent;

import org.mule.runtime.api.store.ObjectStore;

/**
 * Describes the OAuth client credentials grant type of a connection.
 */
public interface ClientCredentialsOAuthConfigurer {

  ClientCredentialsOAuthConfigurer credentials(String clientId, String clientSecret);

  ClientCredentialsOAuthConfigurer tokenUrl(String tokenUrl);

  ClientCredentialsOAuthConfigurer scopes(String... scopes);

  /**
   * Keeps the tokens in the given {@link ObjectStore}.
   */
  ClientCredentialsOAuthConfigurer objectStore(ObjectStore objectStore);
}
