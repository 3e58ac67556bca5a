/*
 * Holds the propagated parameter type resolver together with exactly one of a scope context or a
 * router context, chosen by the public constructor used. Scope operations act on the scope context
 * and router operations on the router context. For the absent kind, setters do nothing and getters
 * return empty.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import static java.util.Optional.empty;
import static java.util.function.Function.identity;

import java.util.Map;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.resolution.TypeResolutionPropagationContext;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.metadata.descriptor.RouterInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ScopeInputMetadataDescriptor;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;

/**
 * CFG based implementation of {@link TypeResolutionPropagationContext}
 */
public class CFGTypeResolutionPropagationContext implements TypeResolutionPropagationContext {

  private final PropagatedParameterTypeResolver propagatedParameterTypeResolver;
  private final Optional<CFGScopeMetadataContext> scopeContext;
  private final Optional<CFGRouterMetadataContext> routerContext;

  /**
   * Only the two public constructors call this, so exactly one of the two optionals is present.
   */
  private CFGTypeResolutionPropagationContext(PropagatedParameterTypeResolver propagatedParameterTypeResolver,
                                              Optional<CFGScopeMetadataContext> scopeContext,
                                              Optional<CFGRouterMetadataContext> routerContext) {
    this.propagatedParameterTypeResolver = propagatedParameterTypeResolver;
    this.scopeContext = scopeContext;
    this.routerContext = routerContext;
  }

  public CFGTypeResolutionPropagationContext(PropagatedParameterTypeResolver propagatedParameterTypeResolver,
                                             CFGScopeMetadataContext scopeContext) {
    this(propagatedParameterTypeResolver, Optional.of(scopeContext), empty());
  }

  public CFGTypeResolutionPropagationContext(PropagatedParameterTypeResolver propagatedParameterTypeResolver,
                                             CFGRouterMetadataContext routerContext) {
    this(propagatedParameterTypeResolver, empty(), Optional.of(routerContext));
  }

  @Override
  public PropagatedParameterTypeResolver getPropagatedParameterTypeResolver() {
    return propagatedParameterTypeResolver;
  }

  @Override
  public Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext() {
    // identity() only widens the optional's element type to the interface; the same context object
    // is returned.
    return scopeContext.map(identity());
  }

  @Override
  public void setScopeInnerChainInput(ScopeInputMetadataDescriptor scopeInputMetadataDescriptor) {
    // Keeps only the chain input message type from the descriptor; with a router context this does
    // nothing.
    scopeContext.ifPresent(sc -> sc.setInnerChainInput(scopeInputMetadataDescriptor.getChainInputMessageType()));
  }

  @Override
  public Optional<MessageMetadataType> getScopeChainInputMessageType() {
    return scopeContext.map(CFGScopeMetadataContext::getInnerChainInput);
  }

  @Override
  public Optional<RouterOutputMetadataContext> getRouterOutputMetadataContext() {
    return routerContext.map(identity());
  }

  @Override
  public void setRouterInnerChainInput(RouterInputMetadataDescriptor routerInputMetadataDescriptor) {
    // Stores the per-route input message types from the descriptor in the router context; with a
    // scope context this does nothing.
    routerContext.ifPresent(rc -> rc.setInnerChainInputs(routerInputMetadataDescriptor.getRouteInputMessageTypes()));
  }

  @Override
  public Optional<Map<String, MessageMetadataType>> getRouteInputMessageTypes() {
    // Reads the route input types back from the router context, or empty when this wraps a scope
    // context.
    return routerContext.map(CFGRouterMetadataContext::getInnerChainInputs);
  }
}
