/*
 * Declares chainable setters describing the OAuth authorization code grant of a connection; each
 * returns the same configurer so calls can be strung together.
 */
package com.mulesoft.mule.framework.api.extension.connection.fluent;

import org.mule.runtime.api.store.ObjectStore;

/**
 * Describes the OAuth authorization code grant type of a connection.
 */
public interface AuthorizationCodeOAuthConfigurer {

  /**
   * Consumer key and secret are always given together in one call.
   */
  AuthorizationCodeOAuthConfigurer credentials(String consumerKey, String consumerSecret);

  AuthorizationCodeOAuthConfigurer authorizationUrl(String url);

  AuthorizationCodeOAuthConfigurer accessTokenUrl(String url);

  /**
   * Takes a varargs array, so several scopes can be set in one call.
   */
  AuthorizationCodeOAuthConfigurer scopes(String... scopes);

  AuthorizationCodeOAuthConfigurer resourceOwnerId(String resourceOwnerId);

  /**
   * Takes the name of an HTTP listener configuration as a string reference, not the configuration
   * object.
   */
  AuthorizationCodeOAuthConfigurer httpListenerRef(String httpListenerConfigRef);

  AuthorizationCodeOAuthConfigurer callbackPath(String callbackPath);

  AuthorizationCodeOAuthConfigurer authorizePath(String authorizePath);

  AuthorizationCodeOAuthConfigurer externalCallbackPath(String externalCallbackPath);

  /**
   * Keeps the tokens in the given {@link ObjectStore}.
   */
  AuthorizationCodeOAuthConfigurer objectStore(ObjectStore objectStore);
}
