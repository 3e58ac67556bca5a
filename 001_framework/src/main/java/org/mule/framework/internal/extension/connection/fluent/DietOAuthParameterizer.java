/*
 * Holds the caller's settings for one OAuth style, then copies them into a component
 * parameterization builder when configure is called. There are three variants: authorization code,
 * client credentials and platform managed. Their setters only store values, and nothing reaches
 * the builder until configure runs. The authorization-code and client-credentials variants skip
 * null values through the shared helpers, so an unset field adds no parameter. These variants put
 * their values under a fixed parameter group and the object store outside any group. The
 * platform-managed variant writes its single value with no null check.
 */
package org.mule.framework.internal.extension.connection.fluent;

import static java.util.stream.Collectors.joining;

import com.mulesoft.mule.framework.api.extension.connection.fluent.AuthorizationCodeOAuthConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ClientCredentialsOAuthConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.PlatformManagedOAuthConfigurer;

import java.util.Arrays;

import org.mule.runtime.api.parameterization.ComponentParameterization.Builder;
import org.mule.runtime.api.store.ObjectStore;

abstract class DietOAuthParameterizer {

  /**
   * Writes this variant's stored values into the given builder; it is called once per parameter
   * collection.
   */
  public abstract void configure(Builder parameters);

  /**
   * The object store goes in without a parameter group, unlike the other OAuth values, and only
   * when one was set.
   */
  protected void addObjectStore(Builder parameters, ObjectStore objectStore) {
    if (objectStore != null) {
      parameters.withParameter("objectStore", objectStore);
    }
  }

  /**
   * A null or empty array adds nothing; otherwise each scope is trimmed and all are joined with ",
   * ", e.g. {" read", "write "} becomes "read, write".
   */
  protected void addScopes(Builder parameters, String parameterGroup, String[] scopes) {
    if (scopes != null && scopes.length > 0) {
      setIfNotNull(parameters, parameterGroup, "scopes", Arrays.stream(scopes)
          .map(String::trim)
          .collect(joining(", ")));
    }
  }

  /**
   * Skipping nulls means any value the caller never set is left out, instead of being written as
   * an explicit null.
   */
  protected void setIfNotNull(Builder parameters, String parameterGroup, String parameterName, Object value) {
    if (value != null) {
      parameters.withParameter(parameterGroup, parameterName, value);
    }
  }

  /**
   * Writes two parameter groups: the credentials, endpoint URLs, scopes and resource owner go
   * under "oauthAuthorizationCode", and the listener and path values go under
   * "oauthCallbackConfig".
   */
  static class DietAuthorizationCodeOAuthConfigurer extends DietOAuthParameterizer implements AuthorizationCodeOAuthConfigurer {

    private String consumerKey;
    private String consumerSecret;
    private String authorizationUrl;
    private String accessTokenUrl;
    private String[] scopes;
    private String resourceOwnerId;

    private String httpListenerConfigRef;
    private String callbackPath;
    private String authorizePath;
    private String externalCallbackPath;
    private ObjectStore objectStore;

    @Override
    public void configure(Builder componentParameterization) {
      // The authorization-code group is written first, then the callback group, then the object
      // store.
      addAuthorizationCodeParameters(componentParameterization);
      addCallbackParameters(componentParameterization);
      addObjectStore(componentParameterization, objectStore);
    }

    private void addAuthorizationCodeParameters(Builder parameters) {
      setIfNotNull(parameters, "oauthAuthorizationCode", "consumerKey", consumerKey);
      setIfNotNull(parameters, "oauthAuthorizationCode", "consumerSecret", consumerSecret);
      setIfNotNull(parameters, "oauthAuthorizationCode", "authorizationUrl", authorizationUrl);
      setIfNotNull(parameters, "oauthAuthorizationCode", "accessTokenUrl", accessTokenUrl);
      addScopes(parameters, "oauthAuthorizationCode", scopes);
      setIfNotNull(parameters, "oauthAuthorizationCode", "resourceOwnerId", resourceOwnerId);
    }

    private void addCallbackParameters(Builder parameters) {
      // The value from httpListenerRef is written as "listenerConfig", and externalCallbackPath is
      // written as "externalCallbackUrl", so these parameter names differ from the setter names.
      setIfNotNull(parameters, "oauthCallbackConfig", "listenerConfig", this.httpListenerConfigRef);
      setIfNotNull(parameters, "oauthCallbackConfig", "callbackPath", this.callbackPath);
      setIfNotNull(parameters, "oauthCallbackConfig", "authorizePath", this.authorizePath);
      setIfNotNull(parameters, "oauthCallbackConfig", "externalCallbackUrl", this.externalCallbackPath);
    }

    @Override
    public AuthorizationCodeOAuthConfigurer credentials(String consumerKey, String consumerSecret) {
      this.consumerKey = consumerKey;
      this.consumerSecret = consumerSecret;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer authorizationUrl(String url) {
      this.authorizationUrl = url;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer accessTokenUrl(String url) {
      this.accessTokenUrl = url;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer scopes(String... scopes) {
      this.scopes = scopes;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer resourceOwnerId(String resourceOwnerId) {
      this.resourceOwnerId = resourceOwnerId;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer httpListenerRef(String httpListenerConfigRef) {
      this.httpListenerConfigRef = httpListenerConfigRef;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer callbackPath(String callbackPath) {
      this.callbackPath = callbackPath;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer authorizePath(String authorizePath) {
      this.authorizePath = authorizePath;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer externalCallbackPath(String externalCallbackPath) {
      this.externalCallbackPath = externalCallbackPath;
      return this;
    }

    @Override
    public AuthorizationCodeOAuthConfigurer objectStore(ObjectStore objectStore) {
      this.objectStore = objectStore;
      return this;
    }
  }

  /**
   * All values go under the "oauthClientCredentials" group, except the object store, which is
   * written without a group.
   */
  static class DietClientCredentialsOAuthConfigurer extends DietOAuthParameterizer implements ClientCredentialsOAuthConfigurer {

    private String clientId;
    private String clientSecret;
    private String tokenUrl;
    private String[] scopes;
    private ObjectStore objectStore;

    @Override
    public void configure(Builder parameters) {
      setIfNotNull(parameters, "oauthClientCredentials", "clientId", clientId);
      setIfNotNull(parameters, "oauthClientCredentials", "clientSecret", clientSecret);
      setIfNotNull(parameters, "oauthClientCredentials", "tokenUrl", tokenUrl);
      addScopes(parameters, "oauthClientCredentials", scopes);
      addObjectStore(parameters, objectStore);
    }

    @Override
    public ClientCredentialsOAuthConfigurer credentials(String clientId, String clientSecret) {
      this.clientId = clientId;
      this.clientSecret = clientSecret;
      return this;
    }

    @Override
    public ClientCredentialsOAuthConfigurer tokenUrl(String tokenUrl) {
      this.tokenUrl = tokenUrl;
      return this;
    }

    @Override
    public ClientCredentialsOAuthConfigurer scopes(String... scopes) {
      this.scopes = scopes;
      return this;
    }

    @Override
    public ClientCredentialsOAuthConfigurer objectStore(ObjectStore objectStore) {
      this.objectStore = objectStore;
      return this;
    }
  }

  /**
   * Carries only a connection id.
   */
  static class DietPlatformManagedOAuthConfigurer extends DietOAuthParameterizer implements PlatformManagedOAuthConfigurer {

    private String connectionId;

    @Override
    public PlatformManagedOAuthConfigurer connectionId(String connectionId) {
      this.connectionId = connectionId;
      return this;
    }

    @Override
    public void configure(Builder parameters) {
      // No null check, unlike the other variants, so the "connectionId" parameter is always
      // written, even when connectionId was never set.
      parameters.withParameter("connectionId", connectionId);
    }
  }
}
