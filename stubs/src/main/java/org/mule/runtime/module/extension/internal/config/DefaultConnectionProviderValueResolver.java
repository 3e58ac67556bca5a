// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.config;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.retry.ReconnectionConfig;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.module.extension.api.runtime.resolver.ConnectionProviderValueResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSet;
import org.mule.runtime.module.extension.api.runtime.resolver.ResolverSetResult;
import org.mule.runtime.module.extension.api.runtime.resolver.ValueResolvingContext;
import org.mule.runtime.module.extension.internal.ComponentInstances;
import org.slf4j.LoggerFactory;

public class DefaultConnectionProviderValueResolver<C> implements ConnectionProviderValueResolver<C> {

  private final ConnectionProviderModel connectionProviderModel;
  private final ResolverSet resolverSet;
  private final PoolingProfile poolingProfile;
  private final ReconnectionConfig reconnectionConfig;
  private final MuleContext muleContext;

  public DefaultConnectionProviderValueResolver(ConnectionProviderModel connectionProviderModel, Map<String, ?> parameters,
                                                PoolingProfile poolingProfile, ReconnectionConfig reconnectionConfig,
                                                MuleContext muleContext) {
    this.connectionProviderModel = connectionProviderModel;
    this.resolverSet = new ResolverSet(muleContext);
    this.resolverSet.addAll(parameters);
    this.poolingProfile = poolingProfile;
    this.reconnectionConfig = reconnectionConfig;
    this.muleContext = muleContext;
  }

  @Override
  public Pair<ConnectionProvider<C>, ResolverSetResult> resolve(ValueResolvingContext context) throws MuleException {
    ResolverSetResult result = resolverSet.resolve(context);
    ConnectionProvider<C> provider = ComponentInstances.instantiate(connectionProviderModel, result.asMap());
    return new Pair<>(reconnectionConfig == null && poolingProfile == null ? provider
        : new ManagedConnectionProvider<>(provider, reconnectionConfig == null ? null : reconnectionConfig.getRetryPolicyTemplate(),
                                          poolingProfile == null ? 0 : poolingProfile.getMaxIdle(), muleContext),
                      result);
  }

  @Override
  public boolean isDynamic() {
    return resolverSet.isDynamic();
  }

  @Override
  public Optional<ResolverSet> getResolverSet() {
    return Optional.of(resolverSet);
  }

  /**
   * Stands in for Mule's pooling and reconnection wrappers. Up to maxIdle connections are kept and
   * handed back without validation, and a retry sleeps on the calling thread.
   */
  private static class ManagedConnectionProvider<C>
      implements ConnectionProvider<C>, Initialisable, Startable, Stoppable, Disposable {

    private final ConnectionProvider<C> delegate;
    private final RetryPolicyTemplate retryPolicyTemplate;
    private final int maxIdle;
    private final MuleContext muleContext;
    private final Deque<C> idleConnections = new ArrayDeque<>();

    ManagedConnectionProvider(ConnectionProvider<C> delegate, RetryPolicyTemplate retryPolicyTemplate, int maxIdle,
                              MuleContext muleContext) {
      this.delegate = delegate;
      this.retryPolicyTemplate = retryPolicyTemplate;
      this.maxIdle = maxIdle;
      this.muleContext = muleContext;
    }

    @Override
    public C connect() throws ConnectionException {
      synchronized (idleConnections) {
        if (!idleConnections.isEmpty()) {
          return idleConnections.pop();
        }
      }
      for (int attempt = 0;; attempt++) {
        try {
          return delegate.connect();
        } catch (ConnectionException e) {
          if (retryPolicyTemplate == null
              || (retryPolicyTemplate.getCount() >= 0 && attempt >= retryPolicyTemplate.getCount())) {
            throw e;
          }
          try {
            Thread.sleep(retryPolicyTemplate.getFrequency());
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw e;
          }
        }
      }
    }

    @Override
    public void disconnect(C connection) {
      synchronized (idleConnections) {
        if (idleConnections.size() < maxIdle) {
          idleConnections.push(connection);
          return;
        }
      }
      delegate.disconnect(connection);
    }

    @Override
    public ConnectionValidationResult validate(C connection) {
      return delegate.validate(connection);
    }

    @Override
    public void initialise() throws InitialisationException {
      LifecycleUtils.initialiseIfNeeded(delegate, true, muleContext);
    }

    @Override
    public void start() throws MuleException {
      LifecycleUtils.startIfNeeded(delegate);
    }

    @Override
    public void stop() throws MuleException {
      LifecycleUtils.stopIfNeeded(delegate);
    }

    @Override
    public void dispose() {
      synchronized (idleConnections) {
        idleConnections.forEach(delegate::disconnect);
        idleConnections.clear();
      }
      LifecycleUtils.disposeIfNeeded(delegate, LoggerFactory.getLogger(ManagedConnectionProvider.class));
    }
  }
}
