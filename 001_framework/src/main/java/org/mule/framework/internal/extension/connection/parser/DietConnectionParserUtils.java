/*
 * Reads OAuth, reconnection, pooling profile and TLS settings out of a connection's component
 * parameterization and forwards each value to the matching fluent builder on a
 * ConnectionConfigurer. Each public parse method reads values by group name and parameter name and
 * casts them to the expected type. It then records in the shared alreadyProcessedParameters
 * collection what it consumed, as a pair of group name and optional parameter name, where an empty
 * second value stands for the whole group. The public methods are independent of one another, and
 * callers can use that collection to skip parameters these methods have already handled.
 */
package org.mule.framework.internal.extension.connection.parser;

import static java.lang.String.format;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.mulesoft.mule.framework.api.extension.connection.fluent.ConnectionConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.PoolingProfileConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.PoolingProfileConfigurer.ExhaustedAction;
import com.mulesoft.mule.framework.api.extension.connection.fluent.PoolingProfileConfigurer.InitialisationPolicy;

import java.util.Collection;
import java.util.Optional;

import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthGrantTypeVisitor;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.connectivity.oauth.PlatformManagedOAuthGrantType;

/**
 * Collection of utils for parsing diet {@link ParameterizedModel}s
 *
 */
public class DietConnectionParserUtils {

  /**
   * Parameter and group names looked up in the parameterization; the two aliases must equal the
   * component identifier names of the reconnection strategies for the dispatch in the reconnection
   * parser to match.
   */
  private static final String COUNT = "count";
  private static final String FREQUENCY = "frequency";
  private static final String RECONNECT_ALIAS = "reconnect";
  private static final String RECONNECT_FOREVER_ALIAS = "reconnect-forever";
  private static final String BLOCKING = "blocking";
  private static final String RECONNECTION_CONFIG = "Reconnection";
  private static final String FAILS_DEPLOYMENT_PARAMETER_NAME = "failsDeployment";
  /**
   * Used only in error messages when the connection parameterization has no component identifier.
   */
  private static final String UNKNOWN = "UNKNOWN";
  private static final String MAX_ACTIVE = "maxActive";
  private static final String MAX_IDLE = "maxIdle";
  private static final String INITIALISATION_POLICY = "initialisationPolicy";
  private static final String EXHAUSTED_ACTION = "exhaustedAction";
  private static final String MAX_WAIT = "maxWait";
  private static final String MIN_EVICTION_MILLIS = "minEvictionMillis";
  private static final String EVICTION_CHECK_INTERVAL_MILLIS = "evictionCheckIntervalMillis";
  private static final String POOLING_PROFILE_ELEMENT_IDENTIFIER = "pooling-profile";
  private static final String TLS_GROUP_NAME = "Tls";
  private static final String TLS_TRUST_STORE_GROUP_NAME = "TrustStore";
  private static final String TLS_KEY_STORE_GROUP_NAME = "KeyStore";

  /**
   * The trust store and key store constants share names such as path, password, type and
   * algorithm; they differ only by the group they are read from, TrustStore or KeyStore.
   */
  private static final String TLS_TRUST_STORE_PATH_PARAMETER_NAME = "path";
  private static final String TLS_TRUST_STORE_PASSWORD_PARAMETER_NAME = "password";
  private static final String TLS_TRUST_STORE_TYPE_PARAMETER_NAME = "type";
  private static final String TLS_TRUST_STORE_ALGORITHM_PARAMETER_NAME = "algorithm";
  private static final String TLS_TRUST_STORE_INSECURE_PARAMETER_NAME = "insecure";
  private static final String TLS_KEY_STORE_PATH_PARAMETER_NAME = "path";
  private static final String TLS_KEY_STORE_PASSWORD_PARAMETER_NAME = "password";
  private static final String TLS_KEY_STORE_KEY_PASSWORD_PARAMETER_NAME = "keyPassword";
  private static final String TLS_KEY_STORE_TYPE_PARAMETER_NAME = "type";
  private static final String TLS_KEY_STORE_ALGORITHM_PARAMETER_NAME = "algorithm";
  private static final String TLS_KEY_STORE_ALIAS_PARAMETER_NAME = "alias";

  private static final String TLS_KEY_STORE_ELEMENT_IDENTIFIER = "key-store";
  private static final String TLS_TRUST_STORE_ELEMENT_IDENTIFIER = "trust-store";

  private DietConnectionParserUtils() {
    // do not instantiate utility classes
  }

  /**
   * Retrieves the OAuth configuration from a set of {@link ComponentParameterization}, and uses it to configure a
   * {@link ConnectionConfigurer}
   *
   * @param connectionParameterization the parameterization containing the OAuth parameters
   */
  public static void parseOAuthConfigFromParameterization(ConnectionConfigurer connectionConfigurer,
                                                    ComponentParameterization<ParameterizedModel> connectionParameterization,
                                                    ConnectionProviderModel connectionModel,
                                                    Collection<Pair<String, Optional<String>>> alreadyProcessedParameters) {
    // Does nothing when the connection model has no OAuth model property, so non-OAuth connections
    // leave the configurer and the processed list untouched.
    if (connectionModel.getModelProperty(OAuthModelProperty.class).isPresent()) {
      // Only the first declared grant type is used; any further grant types in the list are
      // ignored.
      OAuthGrantType grantType = connectionModel.getModelProperty(OAuthModelProperty.class).get().getGrantTypes().get(0);

      // The visitor picks the builder by the concrete grant type class, so each of the three visit
      // methods configures one OAuth flavour and records its own groups.
      grantType.accept(new OAuthGrantTypeVisitor() {

        @Override
        public void visit(AuthorizationCodeGrantType grantType) {
          // Authorization code values come from the oauthAuthorizationCode group, listener and
          // path values from oauthCallbackConfig, and the object store from oauthStoreConfig; a
          // missing value arrives as whatever getParameter returns for it, and only scopes gets an
          // explicit null check.
          connectionConfigurer.withAuthorizationCodeOAuth()
              .credentials(getAuthCodeParam(connectionParameterization, "consumerKey"),
                           getAuthCodeParam(connectionParameterization, "consumerSecret"))
              .authorizationUrl(getAuthCodeParam(connectionParameterization, "authorizationUrl"))
              .accessTokenUrl(getAuthCodeParam(connectionParameterization, "accessTokenUrl"))
              .scopes(parseScopes(getAuthCodeParam(connectionParameterization, "scopes")))
              .resourceOwnerId(getAuthCodeParam(connectionParameterization, "resourceOwnerId"))
              .httpListenerRef(getCallbackParam(connectionParameterization, "listenerConfig"))
              .callbackPath(getCallbackParam(connectionParameterization, "callbackPath"))
              .authorizePath(getCallbackParam(connectionParameterization, "authorizePath"))
              .externalCallbackPath(getCallbackParam(connectionParameterization, "externalCallbackUrl"))
              .objectStore((ObjectStore) connectionParameterization.getParameter("oauthStoreConfig", "objectStore"));
          // An empty second element marks each of these groups as consumed as a whole, not one
          // parameter within them.
          alreadyProcessedParameters.add(new Pair<>("oauthAuthorizationCode", empty()));
          alreadyProcessedParameters.add(new Pair<>("oauthCallbackConfig", empty()));
          alreadyProcessedParameters.add(new Pair<>("oauthStoreConfig", empty()));

        }

        // The unchecked cast lets the return type be inferred from the builder argument, so a
        // value of the wrong type fails with a ClassCastException at the call site, not here.
        private <T> T getAuthCodeParam(ComponentParameterization<ParameterizedModel> connectionParameterization,
                                       String paramName) {
          return (T) connectionParameterization.getParameter("oauthAuthorizationCode", paramName);
        }

        private <T> T getCallbackParam(ComponentParameterization<ParameterizedModel> connectionParameterization,
                                       String paramName) {
          return (T) connectionParameterization.getParameter("oauthCallbackConfig", paramName);
        }

        @Override
        public void visit(ClientCredentialsGrantType grantType) {
          connectionConfigurer.withClientCredentialsOAuth()
              .credentials(getClientCredentialsParam(connectionParameterization, "clientId"),
                           getClientCredentialsParam(connectionParameterization, "clientSecret"))
              .tokenUrl(getClientCredentialsParam(connectionParameterization, "tokenUrl"))
              .scopes(parseScopes(getClientCredentialsParam(connectionParameterization, "scopes")))
              .objectStore((ObjectStore) connectionParameterization.getParameter("oauthStoreConfig", "objectStore"));
          // The client credentials flow records oauthClientCredentials and oauthStoreConfig;
          // oauthStoreConfig is also recorded by the authorization code flow, but only one visit
          // method runs per call.
          alreadyProcessedParameters.add(new Pair<>("oauthClientCredentials", empty()));
          alreadyProcessedParameters.add(new Pair<>("oauthStoreConfig", empty()));

        }

        private <T> T getClientCredentialsParam(ComponentParameterization<ParameterizedModel> connectionParameterization,
                                                String paramName) {
          return (T) connectionParameterization.getParameter("oauthClientCredentials", paramName);
        }

        // Splits on single spaces, so "read write" becomes ["read", "write"]; a null scopes value
        // passes through as null instead of an empty array.
        private String[] parseScopes(String scopes) {
          return scopes != null ? scopes.split(" ") : null;
        }

        @Override
        public void visit(PlatformManagedOAuthGrantType grantType) {
          // Platform managed OAuth needs only the connectionId from the General group.
          connectionConfigurer.withPlatformManagedOAuth()
              .connectionId((String) connectionParameterization.getParameter("General", "connectionId"));
          // Unlike the other flows, only the single connectionId parameter is marked processed, so
          // the rest of the General group stays available to other parsers.
          alreadyProcessedParameters.add(new Pair<>("General", of("connectionId")));
        }

      });
    }
  }

  /**
   * Retrieves the reconnection configurations from a set of {@link ComponentParameterization}, and uses them to configure a
   * {@link ConnectionConfigurer}
   *
   * @param connectionParameterization the parameterization containing the reconnection strategy configurations
   */
  public static void parseReconnectionConfigFromParameterization(ConnectionConfigurer connectionConfigurer,
                                                          ComponentParameterization<ParameterizedModel> connectionParameterization,
                                                          Collection<Pair<String, Optional<String>>> alreadyProcessedParameters,
                                                          String configName) {
    // The connection name is used only to make the error messages below identify which connection
    // failed.
    String connectionName = connectionParameterization.getComponentIdentifier().map(ci -> ci.getName()).orElse(UNKNOWN);
    // The reconnection settings are a nested parameterization held in the reconnection parameter
    // of the Connection group; when it is absent, nothing is configured and nothing is recorded.
    ComponentParameterization<ParameterizedModel> reconnection =
        (ComponentParameterization<ParameterizedModel>) connectionParameterization.getParameter("Connection", "reconnection");
    if (reconnection != null) {
      ComponentParameterization<ParameterizedModel> reconnectionStrategy =
          (ComponentParameterization<ParameterizedModel>) reconnection
              .getParameter(RECONNECTION_CONFIG, "reconnectionStrategy");
      // When the nested parameterization has no reconnectionStrategy, no strategy is configured
      // and failsDeployment is not read, yet the reconnection parameter is still recorded as
      // processed below.
      if (reconnectionStrategy != null) {
        // A strategy without a component identifier cannot be dispatched, so it fails with the
        // same message as an unrecognised type.
        String reconnectionType = reconnectionStrategy.getComponentIdentifier()
            .orElseThrow(() -> new MuleRuntimeException(createStaticMessage(format("Unknown reconnection type for connection '%s' from config '%s'",
                                                                                   connectionName,
                                                                                   configName))))
            .getName();
        // The cast unboxes the value, so failsDeployment must be present as a Boolean whenever a
        // strategy is set.
        boolean failsDeployment = (boolean) reconnection.getParameter(RECONNECTION_CONFIG, FAILS_DEPLOYMENT_PARAMETER_NAME);

        // Dispatch is an exact, case-sensitive match on the strategy's identifier name:
        // "reconnect" gives a limited retry count and "reconnect-forever" gives no count.
        if (reconnectionType.equals(RECONNECT_ALIAS)) {
          configureSimpleReconnection(connectionConfigurer, reconnectionStrategy, failsDeployment);
        } else if (reconnectionType.equals(RECONNECT_FOREVER_ALIAS)) {
          configureForeverReconnection(connectionConfigurer, reconnectionStrategy, failsDeployment);
        } else {
          throw new MuleRuntimeException(createStaticMessage(format("Unknown reconnection type for connection '%s' from config '%s'",
                                                                    connectionName, configName)));
        }
      }
      alreadyProcessedParameters.add(new Pair<>("Connection", of("reconnection")));
    }
  }

  /**
   * Reads blocking, frequency and count from the group named after the "reconnect" alias;
   * frequency arrives as a Long and is narrowed to int, so 5000L becomes 5000, while values above
   * Integer.MAX_VALUE wrap around.
   */
  private static void configureSimpleReconnection(ConnectionConfigurer connection,
                                                 ComponentParameterization<ParameterizedModel> reconnectionStrategy,
                                                 boolean failsDeployment) {
    boolean blocking = (boolean) reconnectionStrategy.getParameter(RECONNECT_ALIAS, BLOCKING);
    long frequency = (long) reconnectionStrategy.getParameter(RECONNECT_ALIAS, FREQUENCY);
    int count = (int) reconnectionStrategy.getParameter(RECONNECT_ALIAS, COUNT);

    connection.withSimpleReconnection(failsDeployment, blocking)
        .frequency((int) frequency)
        .count(count);
  }

  /**
   * Same as the simple case but without a count; the frequency is likewise narrowed from long to
   * int before it reaches the builder.
   */
  private static void configureForeverReconnection(ConnectionConfigurer connection,
                                             ComponentParameterization<ParameterizedModel> reconnectionStrategy,
                                             boolean failsDeployment) {
    boolean blocking = (boolean) reconnectionStrategy.getParameter(RECONNECT_FOREVER_ALIAS, BLOCKING);
    long frequency = (long) reconnectionStrategy.getParameter(RECONNECT_FOREVER_ALIAS, FREQUENCY);

    connection.withReconnectForeverStrategy(failsDeployment, blocking)
        .frequency((int) frequency);
  }

  /**
   * Retrieves the pooling profile configuration from a set of {@link ComponentParameterization} and uses it to configure a
   * {@link ConnectionConfigurer}
   *
   * @param connectionParameterization the parameterization containing the pooling profile configurations
   */
  public static void parsePoolingProfileConfigFromParameterization(ConnectionConfigurer connectionConfigurer,
                                                            ComponentParameterization<ParameterizedModel> connectionParameterization,
                                                            Collection<Pair<String, Optional<String>>> alreadyProcessedParameters) {
    // The pooling profile is a nested parameterization under Connection/poolingProfile; every
    // value inside it is optional.
    ComponentParameterization<ParameterizedModel> poolingProfile =
        (ComponentParameterization<ParameterizedModel>) connectionParameterization.getParameter("Connection", "poolingProfile");
    if (poolingProfile != null) {
      Object maxActive = poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, MAX_ACTIVE);
      Object maxIdle = poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, MAX_IDLE);
      Object initialisationPolicy =
          poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, INITIALISATION_POLICY);
      Object exhaustedAction = poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, EXHAUSTED_ACTION);
      Object maxWait = poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, MAX_WAIT);
      Object minEvictionMillis = poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, MIN_EVICTION_MILLIS);
      Object intervalMillis =
          poolingProfile.getParameter(POOLING_PROFILE_ELEMENT_IDENTIFIER, EVICTION_CHECK_INTERVAL_MILLIS);

      // A pooling profile is requested from the configurer as soon as the nested parameterization
      // exists, even if every value below is null, in which case the builder keeps its own
      // defaults.
      PoolingProfileConfigurer configurer = connectionConfigurer.withPoolingProfile();
      if (maxActive != null) {
        configurer.maxActive((int) maxActive);
      }
      if (maxIdle != null) {
        configurer.maxIdle((int) maxIdle);
      }
      if (initialisationPolicy != null) {
        // valueOf requires the string to match an enum constant name exactly, including case; any
        // other text throws IllegalArgumentException and stops the parse.
        configurer
            .initialisationPolicy(InitialisationPolicy.valueOf((String) initialisationPolicy));
      }
      if (exhaustedAction != null) {
        configurer.exhaustedAction(ExhaustedAction.valueOf((String) exhaustedAction));
      }
      if (maxWait != null) {
        // maxWait is cast to long while the other numeric values are cast to int, so each stored
        // value must already be of the boxed type its cast expects.
        configurer.maxWait((long) maxWait);
      }
      if (minEvictionMillis != null) {
        configurer.minEvictionMillis((int) minEvictionMillis);
      }
      if (intervalMillis != null) {
        configurer.evictionCheckIntervalMillis((int) intervalMillis);
      }

      // Recorded only when a pooling profile was present, matching the early exit above.
      alreadyProcessedParameters.add(new Pair<>("Connection", of("poolingProfile")));
    }
  }

  /**
   * Retrieves the TLS configurations from a set of {@link ComponentParameterization} and uses it to configure a
   * {@link ConnectionConfigurer}
   *
   * @param connectionParameterization the parameterization containing the Tls context configurations
   */
  public static void parseTlsConfigFromParameterization(ConnectionConfigurer connectionConfigurer,
                                                        ComponentParameterization<ParameterizedModel> connectionParameterization,
                                                        Collection<Pair<String, Optional<String>>> alreadyProcessedParameters) {

    // Unlike the other parsers, TLS is found by type rather than by a fixed name: every parameter
    // is scanned and the one whose type carries a class information annotation naming
    // TlsContextFactory is treated as the TLS context.
    connectionParameterization.forEachParameter((pgm, pm, pv) -> {
      pm.getType().getAnnotation(ClassInformationAnnotation.class).ifPresent((cia) -> {
        if (cia.getClassname().equals(TlsContextFactory.class.getName())) {
          ComponentParameterization<ParameterizedModel> tlsContext =
              (ComponentParameterization<ParameterizedModel>) pv;
          // withTls is called once per matching parameter, and the trust store and key store are
          // applied to the builder it returns.
          TlsContextFactoryBuilder tlsContextFactoryBuilder =
              connectionConfigurer.withTls();
          configureTrustStore(tlsContext, tlsContextFactoryBuilder);
          configureKeyStore(tlsContext, tlsContextFactoryBuilder);

          // Records the actual group and parameter names found during the scan, because they are
          // not fixed in advance as in the other parsers.
          alreadyProcessedParameters.add(new Pair<>(pgm.getName(), of(pm.getName())));
        }
      });
    });
  }

  /**
   * Copies each trust store value that is present into the builder; values that are absent are
   * skipped, so the builder keeps its defaults for them.
   */
  private static void configureTrustStore(ComponentParameterization<ParameterizedModel> tlsContext,
                                          TlsContextFactoryBuilder tlsContextFactoryBuilder) {
    ComponentParameterization<ParameterizedModel> trustStore =
        (ComponentParameterization<ParameterizedModel>) tlsContext
            .getParameter(TLS_GROUP_NAME, TLS_TRUST_STORE_ELEMENT_IDENTIFIER);
    // A TLS context without a trust-store element leaves all trust store settings on the builder
    // untouched.
    if (trustStore != null) {
      Object path = trustStore.getParameter(TLS_TRUST_STORE_GROUP_NAME, TLS_TRUST_STORE_PATH_PARAMETER_NAME);
      Object password = trustStore.getParameter(TLS_TRUST_STORE_GROUP_NAME, TLS_TRUST_STORE_PASSWORD_PARAMETER_NAME);
      Object type = trustStore.getParameter(TLS_TRUST_STORE_GROUP_NAME, TLS_TRUST_STORE_TYPE_PARAMETER_NAME);
      Object algorithm = trustStore.getParameter(TLS_TRUST_STORE_GROUP_NAME, TLS_TRUST_STORE_ALGORITHM_PARAMETER_NAME);
      Object insecure = trustStore.getParameter(TLS_TRUST_STORE_GROUP_NAME, TLS_TRUST_STORE_INSECURE_PARAMETER_NAME);

      if (path != null) {
        tlsContextFactoryBuilder.trustStorePath((String) path);
      }
      if (password != null) {
        tlsContextFactoryBuilder.trustStorePassword((String) password);
      }
      if (type != null) {
        tlsContextFactoryBuilder.trustStoreType((String) type);
      }
      if (algorithm != null) {
        tlsContextFactoryBuilder.trustStoreAlgorithm((String) algorithm);
      }
      if (insecure != null) {
        // insecure is unboxed from a Boolean, unlike the other trust store values, which are all
        // strings.
        tlsContextFactoryBuilder.insecureTrustStore((boolean) insecure);
      }
    }
  }

  /**
   * Mirrors the trust store handling for the key-store element, adding the key password and key
   * alias, which have no trust store counterpart.
   */
  private static void configureKeyStore(ComponentParameterization<ParameterizedModel> tlsContext,
                                        TlsContextFactoryBuilder tlsContextFactoryBuilder) {
    ComponentParameterization<ParameterizedModel> keyStore =
        (ComponentParameterization<ParameterizedModel>) tlsContext
            .getParameter(TLS_GROUP_NAME, TLS_KEY_STORE_ELEMENT_IDENTIFIER);
    // When the key-store element is absent, no key store settings are passed to the builder.
    if (keyStore != null) {
      Object path = keyStore.getParameter(TLS_KEY_STORE_GROUP_NAME, TLS_KEY_STORE_PATH_PARAMETER_NAME);
      Object password = keyStore.getParameter(TLS_KEY_STORE_GROUP_NAME, TLS_KEY_STORE_PASSWORD_PARAMETER_NAME);
      Object keyPassword = keyStore.getParameter(TLS_KEY_STORE_GROUP_NAME, TLS_KEY_STORE_KEY_PASSWORD_PARAMETER_NAME);
      Object type = keyStore.getParameter(TLS_KEY_STORE_GROUP_NAME, TLS_KEY_STORE_TYPE_PARAMETER_NAME);
      Object algorithm = keyStore.getParameter(TLS_KEY_STORE_GROUP_NAME, TLS_KEY_STORE_ALGORITHM_PARAMETER_NAME);
      Object alias = keyStore.getParameter(TLS_KEY_STORE_GROUP_NAME, TLS_KEY_STORE_ALIAS_PARAMETER_NAME);

      if (path != null) {
        tlsContextFactoryBuilder.keyStorePath((String) path);
      }
      if (password != null) {
        tlsContextFactoryBuilder.keyStorePassword((String) password);
      }
      if (keyPassword != null) {
        tlsContextFactoryBuilder.keyPassword((String) keyPassword);
      }
      if (type != null) {
        tlsContextFactoryBuilder.keyStoreType((String) type);
      }
      if (algorithm != null) {
        tlsContextFactoryBuilder.keyStoreAlgorithm((String) algorithm);
      }
      if (alias != null) {
        tlsContextFactoryBuilder.keyAlias((String) alias);
      }
    }
  }

}
