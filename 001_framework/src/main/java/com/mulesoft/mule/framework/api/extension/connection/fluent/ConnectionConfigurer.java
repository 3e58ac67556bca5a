package com.mulesoft.mule.framework.api.extension.connection.fluent;

import org.mule.runtime.api.tls.TlsContextFactoryBuilder;

/**
 * Describes the connection of a configuration.
 */
public interface ConnectionConfigurer {

  /**
   * Sets a parameter of the connection.
   */
  ConnectionConfigurer withParameter(String parameter, Object value);

  /**
   * Sets a parameter of the given group of the connection.
   */
  ConnectionConfigurer withParameter(String parameterGroup, String parameter, Object value);

  /**
   * @return a {@link TlsContextFactoryBuilder} for the TLS context of the connection
   */
  TlsContextFactoryBuilder withTls();

  /**
   * Reconnects a limited number of times.
   */
  SimpleReconnectionConfigurer withSimpleReconnection(boolean failsCreation, boolean blocking);

  /**
   * Reconnects forever.
   */
  ReconnectForeverConfigurer withReconnectForeverStrategy(boolean failsCreation, boolean blocking);

  /**
   * Pools the connections.
   */
  PoolingProfileConfigurer withPoolingProfile();

  /**
   * Authorizes with the OAuth authorization code grant type.
   */
  AuthorizationCodeOAuthConfigurer withAuthorizationCodeOAuth();

  /**
   * Authorizes with the OAuth client credentials grant type.
   */
  ClientCredentialsOAuthConfigurer withClientCredentialsOAuth();

  /**
   * Authorizes with a connection managed by the platform.
   */
  PlatformManagedOAuthConfigurer withPlatformManagedOAuth();
}
