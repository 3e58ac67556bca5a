package org.mule.framework.internal.extension.connection.parser;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;
import static org.mule.runtime.api.meta.model.parameter.ParameterRole.BEHAVIOUR;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.connection.fluent.DietConnectionConfigurer;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.connection.ImmutableConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.parameterization.ComponentParameterization.Builder;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.retry.ReconnectionConfig;
import org.mule.runtime.core.api.retry.async.AsynchronousRetryTemplate;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.connectivity.oauth.PlatformManagedOAuthGrantType;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterGroupModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterModel;
import org.mule.runtime.module.extension.api.runtime.config.ExtensionDesignTimeResolversFactory;

/**
 * Drives the DietConnectionParserUtils parse methods against a real configurer whose framework and
 * design time resolvers factory are proxies, and checks the values they set and the parameters
 * they report as processed.
 */
public class DietConnectionParserUtilsTestCase {

  private static final BaseTypeBuilder TYPES = new BaseTypeBuilder(MetadataFormat.JAVA);

  /**
   * Each pair is a group and a parameter name that a parse method reported. An empty parameter
   * means the whole group was reported.
   */
  private final List<Pair<String, Optional<String>>> processed = new ArrayList<>();
  /**
   * Arguments of the last call made on the resolvers factory proxy. The helpers read the
   * reconnection config at index 3 and the pooling profile at index 2.
   */
  private Object[] resolverArguments;

  @Test
  void reconnectionStrategiesBecomeRetryPolicies() throws MuleException {
    // The strategy's identifier, not its group, decides the retry policy. "reconnect" gives a
    // plain template, and "reconnect-forever" gives an asynchronous one when not blocking.
    RetryPolicyTemplate simple = reconnection(parameterization("reconnect", "reconnect",
                                                               Map.of("blocking", true, "frequency", 300L, "count", 4)));
    RetryPolicyTemplate forever = reconnection(parameterization("reconnect-forever", "reconnect-forever",
                                                                Map.of("blocking", false, "frequency", 500L)));

    assertThat(simple, not(instanceOf(AsynchronousRetryTemplate.class)));
    assertThat(simple.getFrequency(), is(300L));
    assertThat(simple.getCount(), is(4));
    assertThat(forever, instanceOf(AsynchronousRetryTemplate.class));
    assertThat(forever.getFrequency(), is(500L));
    // A forever strategy reports a count of -1.
    assertThat(forever.getCount(), is(-1));
    assertThat(processed, contains(new Pair<>("Connection", of("reconnection")), new Pair<>("Connection", of("reconnection"))));
    // An unknown strategy identifier fails, and the message names the config passed to the parser.
    MuleRuntimeException unknown = assertThrows(MuleRuntimeException.class,
                                                () -> reconnection(parameterization("reconnect-sometimes", "reconnect",
                                                                                    Map.of())));
    assertThat(unknown.getMessage(), containsString("config 'myConfig'"));
  }

  @Test
  void poolingProfileKeepsItsDefaultsForMissingSettings() throws MuleException {
    String full = pooling(Map.of("maxActive", 3, "maxIdle", 2, "initialisationPolicy", "INITIALISE_ALL",
                                 "exhaustedAction", "WHEN_EXHAUSTED_FAIL", "maxWait", 100L, "minEvictionMillis", 10,
                                 "evictionCheckIntervalMillis", 20));
    String defaults = pooling(Map.of("exhaustedAction", "WHEN_EXHAUSTED_WAIT"));

    // The enum names end up as numbers: WHEN_EXHAUSTED_FAIL is 0 and INITIALISE_ALL is 2.
    assertThat(full, is("PoolingProfile[maxActive=3, maxIdle=2, maxWait=100, exhaustedAction=0, initialisationPolicy=2, "
        + "minEvictionMillis=10, evictionCheckIntervalMillis=20]"));
    // Settings left out keep the profile's defaults: 5 active, 5 idle, 4000 ms wait,
    // initialisation policy 1, 1800000 ms minimum eviction and -1 check interval.
    // WHEN_EXHAUSTED_WAIT is 1.
    assertThat(defaults, is("PoolingProfile[maxActive=5, maxIdle=5, maxWait=4000, exhaustedAction=1, initialisationPolicy=1, "
        + "minEvictionMillis=1800000, evictionCheckIntervalMillis=-1]"));
    assertThat(processed,
               contains(new Pair<>("Connection", of("poolingProfile")), new Pair<>("Connection", of("poolingProfile"))));
  }

  @Test
  void tlsContextParameterBecomesTheTlsContextOfTheConnection() {
    ComponentParameterization<ParameterizedModel> tlsContext =
        parameterization("context", "Tls",
                         Map.of("trust-store", parameterization("trust-store", "TrustStore",
                                                                Map.of("path", "trust.jks", "insecure", true)),
                                "key-store", parameterization("key-store", "KeyStore",
                                                              Map.of("path", "key.jks", "alias", "me"))));
    DietConnectionConfigurer configurer = configurer(connectionModel());

    DietConnectionParserUtils.parseTlsConfigFromParameterization(configurer, connection("General", "tlsContext", tlsContext),
                                                                 processed);

    // The factory's toString lists the settings that were applied, so this checks that both stores
    // were read, including the insecure flag and the alias.
    assertThat(configurer.collectParameters().getParameter("General", "tlsContext").toString(),
               is("TlsContextFactory[trustStorePath, insecureTrustStore, keyStorePath, keyAlias]"));
    assertThat(processed, contains(new Pair<>("General", of("tlsContext"))));
  }

  @Test
  void oauthGrantTypeConfiguresItsParameters() {
    ComponentParameterization<ConnectionProviderModel> authorizationCode =
        oauth(new AuthorizationCodeGrantType(), builder -> builder
            .withParameter("oauthAuthorizationCode", "consumerKey", "key")
            .withParameter("oauthAuthorizationCode", "scopes", "read write")
            .withParameter("oauthCallbackConfig", "callbackPath", "/callback"));
    assertThat(authorizationCode.getParameter("oauthAuthorizationCode", "consumerKey"), is("key"));
    // The space-separated scopes come back comma-separated.
    assertThat(authorizationCode.getParameter("oauthAuthorizationCode", "scopes"), is("read, write"));
    assertThat(authorizationCode.getParameter("oauthCallbackConfig", "callbackPath"), is("/callback"));
    // OAuth parameters are reported per group with no parameter name. The store config group is
    // reported even though no value was given for it.
    assertThat(processed, containsInAnyOrder(new Pair<>("oauthAuthorizationCode", empty()),
                                             new Pair<>("oauthCallbackConfig", empty()),
                                             new Pair<>("oauthStoreConfig", empty())));

    processed.clear();
    ComponentParameterization<ConnectionProviderModel> clientCredentials =
        oauth(new ClientCredentialsGrantType(), builder -> builder
            .withParameter("oauthClientCredentials", "clientId", "id")
            .withParameter("oauthClientCredentials", "tokenUrl", "http://127.0.0.1/token"));
    assertThat(clientCredentials.getParameter("oauthClientCredentials", "clientId"), is("id"));
    assertThat(clientCredentials.getParameter("oauthClientCredentials", "tokenUrl"), is("http://127.0.0.1/token"));
    // Client credentials leave the scopes unset when none were given.
    assertThat(clientCredentials.getParameter("oauthClientCredentials", "scopes"), nullValue());
    assertThat(processed, containsInAnyOrder(new Pair<>("oauthClientCredentials", empty()),
                                             new Pair<>("oauthStoreConfig", empty())));

    processed.clear();
    ComponentParameterization<ConnectionProviderModel> platformManaged =
        oauth(new PlatformManagedOAuthGrantType(), builder -> builder.withParameter("General", "connectionId", "c1"));
    assertThat(platformManaged.getParameter("General", "connectionId"), is("c1"));
    // A platform-managed grant only reports the single connection id parameter, not whole groups.
    assertThat(processed, contains(new Pair<>("General", of("connectionId"))));
  }

  private RetryPolicyTemplate reconnection(ComponentParameterization<ParameterizedModel> strategy) throws MuleException {
    DietConnectionConfigurer configurer = configurer(connectionModel());
    DietConnectionParserUtils
        .parseReconnectionConfigFromParameterization(configurer,
                                                     connection("Connection", "reconnection",
                                                                parameterization("reconnection", "Reconnection",
                                                                                 Map.of("failsDeployment", true,
                                                                                        "reconnectionStrategy", strategy))),
                                                     processed, "myConfig");
    // The reconnection config only reaches the resolvers factory when the value resolver is built,
    // so this call must come before reading the recorded arguments.
    configurer.asValueResolver();
    return ((ReconnectionConfig) resolverArguments[3]).getRetryPolicyTemplate();
  }

  private String pooling(Map<String, Object> settings) throws MuleException {
    DietConnectionConfigurer configurer = configurer(connectionModel());
    DietConnectionParserUtils
        .parsePoolingProfileConfigFromParameterization(configurer,
                                                       connection("Connection", "poolingProfile",
                                                                  parameterization("pooling-profile", "pooling-profile",
                                                                                   settings)),
                                                       processed);
    // Builds the resolver, so that the pooling profile is recorded before it is read.
    configurer.asValueResolver();
    return resolverArguments[2].toString();
  }

  private ComponentParameterization<ConnectionProviderModel> oauth(OAuthGrantType grantType,
                                                                   UnaryOperator<Builder<ParameterizedModel>> parameters) {
    ConnectionProviderModel model = connectionModel(grantType);
    DietConnectionConfigurer configurer = configurer(model);
    DietConnectionParserUtils
        .parseOAuthConfigFromParameterization(configurer,
                                              parameters.apply(ComponentParameterization.builder((ParameterizedModel) model))
                                                  .build(),
                                              model, processed);
    return configurer.collectParameters();
  }

  private DietConnectionConfigurer configurer(ConnectionProviderModel model) {
    // Every method of this proxy records its arguments and returns null, so only the last call's
    // arguments are kept.
    ExtensionDesignTimeResolversFactory resolversFactory = (ExtensionDesignTimeResolversFactory) Proxy
        .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ExtensionDesignTimeResolversFactory.class},
                          (proxy, method, arguments) -> {
                            resolverArguments = arguments;
                            return null;
                          });
    // Only the resolvers factory lookup is answered. Every other framework method returns null,
    // which throws if the method returns a primitive.
    InternalMuleFramework muleFramework = (InternalMuleFramework) Proxy
        .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {InternalMuleFramework.class},
                          (proxy, method, arguments) -> method.getName().equals("getExtensionDesignTimeResolversFactory")
                              ? resolversFactory
                              : null);
    return new DietConnectionConfigurer(null, model, muleFramework);
  }

  private static ComponentParameterization<ParameterizedModel> connection(String group, String parameter, Object value) {
    return ComponentParameterization.builder((ParameterizedModel) connectionModel()).withParameter(group, parameter, value)
        .build();
  }

  /**
   * Every model carries the same groups. The OAuth model property is only added when grant types
   * are given, which is what makes the OAuth parsing apply.
   */
  private static ConnectionProviderModel connectionModel(OAuthGrantType... grantTypes) {
    MetadataType tlsContext = TYPES.objectType().with(new ClassInformationAnnotation(TlsContextFactory.class)).build();
    return new ImmutableConnectionProviderModel("connection", "",
                                                List.of(group("General", parameter("connectionId", TYPES.stringType().build()),
                                                              parameter("tlsContext", tlsContext)),
                                                        group("Connection", "reconnection", "poolingProfile"),
                                                        group("oauthAuthorizationCode", "consumerKey", "consumerSecret",
                                                              "authorizationUrl", "accessTokenUrl", "scopes", "resourceOwnerId"),
                                                        group("oauthCallbackConfig", "listenerConfig", "callbackPath",
                                                              "authorizePath", "externalCallbackUrl"),
                                                        group("oauthClientCredentials", "clientId", "clientSecret", "tokenUrl",
                                                              "scopes")),
                                                false,
                                                grantTypes.length == 0 ? Set.of()
                                                    : Set.of(new OAuthModelProperty(Arrays.asList(grantTypes))));
  }

  private static ComponentParameterization<ParameterizedModel> parameterization(String identifier, String group,
                                                                                Map<String, Object> values) {
    // Each nested parameterization gets its own model with a single group declaring exactly the
    // keys of values. The identifier becomes the component identifier name in the "mule"
    // namespace.
    ParameterizedModel model = new ImmutableConnectionProviderModel(identifier, "", List
        .of(group(group, values.keySet().toArray(new String[0]))), false, Set.of());
    Builder<ParameterizedModel> builder = ComponentParameterization.builder(model)
        .withComponentIdentifier(ComponentIdentifier.builder().namespace("mule").name(identifier).build());
    values.forEach((name, value) -> builder.withParameter(group, name, value));
    return builder.build();
  }

  private static ParameterGroupModel group(String name, String... parameters) {
    // Parameters given by name alone are typed as anyType.
    return group(name, Arrays.stream(parameters).map(parameter -> parameter(parameter, TYPES.anyType().build()))
        .toArray(ParameterModel[]::new));
  }

  private static ParameterGroupModel group(String name, ParameterModel... parameters) {
    return new ImmutableParameterGroupModel(name, "", List.of(parameters), List.of(), false, null, null, Set.of());
  }

  private static ParameterModel parameter(String name, MetadataType type) {
    return new ImmutableParameterModel(name, "", type, false, false, false, false, SUPPORTED, null, BEHAVIOUR, null, null, null,
                                       null, List.of(), Set.of(), null);
  }
}
