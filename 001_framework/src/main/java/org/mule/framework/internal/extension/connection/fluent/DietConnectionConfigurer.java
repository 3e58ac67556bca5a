/*
 * Assembles the configuration of one connection provider of an extension and turns it into a
 * connection provider value resolver. Plain parameters go straight into a shared parameterization
 * builder as they are set, while TLS, reconnection, pooling and OAuth are each held by a
 * sub-configurer that the caller fills in through the object a with… method returns. Those
 * sub-configurers are read only later: collectParameters writes the OAuth values and the built TLS
 * context into the builder, and asValueResolver also turns the reconnection and pooling
 * configurers into runtime configs before asking the framework's design-time factory for the
 * resolver.
 */
package org.mule.framework.internal.extension.connection.fluent;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.mulesoft.mule.framework.api.extension.connection.fluent.AuthorizationCodeOAuthConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ClientCredentialsOAuthConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ConnectionConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.PlatformManagedOAuthConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.PoolingProfileConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.ReconnectForeverConfigurer;
import com.mulesoft.mule.framework.api.extension.connection.fluent.SimpleReconnectionConfigurer;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.connection.fluent.DietOAuthParameterizer.DietAuthorizationCodeOAuthConfigurer;
import org.mule.framework.internal.extension.connection.fluent.DietOAuthParameterizer.DietClientCredentialsOAuthConfigurer;
import org.mule.framework.internal.extension.connection.fluent.DietOAuthParameterizer.DietPlatformManagedOAuthConfigurer;
import org.mule.framework.internal.extension.connection.fluent.reconnect.AbstractReconnectionConfigurer;
import org.mule.framework.internal.extension.connection.fluent.reconnect.ReconnectForever;
import org.mule.framework.internal.extension.connection.fluent.reconnect.SimpleReconnection;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.parameterization.ComponentParameterization.Builder;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.core.api.retry.ReconnectionConfig;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;

public class DietConnectionConfigurer implements ConnectionConfigurer {

  private final ExtensionModel extensionModel;
  private final ConnectionProviderModel connectionProviderModel;
  private final InternalMuleFramework muleFramework;
  /**
   * Accumulates every parameter for the whole life of this configurer; nothing here resets it
   * between calls to collectParameters.
   */
  private final Builder<ConnectionProviderModel> component;

  /**
   * Each of these four stays null until its with… method is called, and a null one contributes
   * nothing to the result.
   */
  private TlsContextFactoryBuilder tlsContextFactoryBuilder;
  private AbstractReconnectionConfigurer reconnectionParameterizer;
  private DietPoolingProfile poolingProfileParameterizer;
  /**
   * One field serves all three OAuth variants, so only the variant chosen last is applied.
   */
  private DietOAuthParameterizer oauthParameterizer;

  public DietConnectionConfigurer(ExtensionModel extensionModel,
                                  ConnectionProviderModel connectionProviderModel,
                                  InternalMuleFramework muleFramework) {
    this.extensionModel = extensionModel;
    this.connectionProviderModel = connectionProviderModel;
    this.muleFramework = muleFramework;
    this.component = ComponentParameterization.builder(connectionProviderModel);
  }

  /**
   * collectParameters runs first, so OAuth and TLS are already in the parameterization; pooling
   * and reconnection are passed as null when they were never requested.
   */
  public <C> ConnectionProviderValueResolver<C> asValueResolver() throws MuleException {
    return muleFramework.getExtensionDesignTimeResolversFactory()
        .createConnectionProviderResolver(connectionProviderModel, collectParameters(),
                                          getPoolingProfile(), getReconnectionConfig(), extensionModel,
                                          muleFramework.getConfigurationProperties(), "",
                                          muleFramework.getDslSyntaxResolver(extensionModel));
  }

  /**
   * Writes the deferred OAuth and TLS values into the shared builder and builds it; because the
   * builder is shared, a second call adds those values to it again.
   */
  public ComponentParameterization<ConnectionProviderModel> collectParameters() {
    if (oauthParameterizer != null) {
      oauthParameterizer.configure(component);
    }

    if (tlsContextFactoryBuilder != null) {
      try {
        // The TLS context is built only at this point, so anything set on the builder returned by
        // withTls before collection takes effect.
        component.withParameter("tlsContext", tlsContextFactoryBuilder.build());
      } catch (CreateException e) {
        // CreateException is checked, so it is rethrown unchecked with its message appended to a
        // fixed prefix.
        throw new MuleRuntimeException(createStaticMessage("Could not create TLS context: " + e.getMessage()), e);
      }

    }

    return component.build();
  }

  private PoolingProfile getPoolingProfile() {
    return poolingProfileParameterizer != null ? poolingProfileParameterizer.toPoolingProfile() : null;
  }

  private ReconnectionConfig getReconnectionConfig() {
    return reconnectionParameterizer != null ? reconnectionParameterizer.toReconnectionConfig() : null;
  }

  public ConnectionConfigurer withParameter(String parameter, Object value) {
    component.withParameter(parameter, value);
    return this;
  }

  @Override
  public ConnectionConfigurer withParameter(String parameterGroup, String parameter, Object value) {
    component.withParameter(parameterGroup, parameter, value);
    return this;
  }

  @Override
  public TlsContextFactoryBuilder withTls() {
    // Each call starts a new builder and replaces the earlier one, dropping any TLS settings
    // already made on it.
    return tlsContextFactoryBuilder = TlsContextFactory.builder();
  }

  @Override
  public SimpleReconnectionConfigurer withSimpleReconnection(boolean failsCreation, boolean blocking) {
    reconnectionParameterizer = new SimpleReconnection(failsCreation, blocking);
    // The field has the abstract base type, so the cast exposes the SimpleReconnectionConfigurer
    // interface this instance implements; the same holds for the reconnect-forever variant below.
    return (SimpleReconnectionConfigurer) reconnectionParameterizer;
  }

  @Override
  public ReconnectForeverConfigurer withReconnectForeverStrategy(boolean failsCreation, boolean blocking) {
    reconnectionParameterizer = new ReconnectForever(failsCreation, blocking);
    return (ReconnectForeverConfigurer) reconnectionParameterizer;
  }

  @Override
  public PoolingProfileConfigurer withPoolingProfile() {
    // A later call replaces this profile, and the settings made on the earlier one are lost.
    return poolingProfileParameterizer = new DietPoolingProfile();
  }

  @Override
  public AuthorizationCodeOAuthConfigurer withAuthorizationCodeOAuth() {
    DietAuthorizationCodeOAuthConfigurer oauth = new DietAuthorizationCodeOAuthConfigurer();
    oauthParameterizer = oauth;
    return oauth;
  }

  @Override
  public ClientCredentialsOAuthConfigurer withClientCredentialsOAuth() {
    DietClientCredentialsOAuthConfigurer oauth = new DietClientCredentialsOAuthConfigurer();
    oauthParameterizer = oauth;
    return oauth;
  }

  @Override
  public PlatformManagedOAuthConfigurer withPlatformManagedOAuth() {
    DietPlatformManagedOAuthConfigurer oauth = new DietPlatformManagedOAuthConfigurer();
    this.oauthParameterizer = oauth;
    return oauth;
  }
}
