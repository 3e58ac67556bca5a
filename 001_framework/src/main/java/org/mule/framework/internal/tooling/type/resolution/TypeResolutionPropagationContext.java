/*
 * Carries type information between components during resolution. It provides a resolver for
 * propagated parameter types and optional output contexts for scopes and routers. It also has
 * setters that take scope and router inner-chain input descriptors, and getters for scope chain
 * and route input message types.
 */
package org.mule.framework.internal.tooling.type.resolution;

import java.util.Map;
import java.util.Optional;

import org.mule.api.annotation.NoImplement;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.metadata.descriptor.RouterInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ScopeInputMetadataDescriptor;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;

@NoImplement
public interface TypeResolutionPropagationContext {

    PropagatedParameterTypeResolver getPropagatedParameterTypeResolver();

    Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext();

    /**
     * Returns nothing, so nothing here shows whether the descriptor is kept; the null
     * implementation discards it.
     */
    void setScopeInnerChainInput(ScopeInputMetadataDescriptor scopeInputMetadataDescriptor);

    Optional<MessageMetadataType> getScopeChainInputMessageType();

    Optional<RouterOutputMetadataContext> getRouterOutputMetadataContext();

    void setRouterInnerChainInput(RouterInputMetadataDescriptor routerInputMetadataDescriptor);

    /**
     * Each map key is a String tied to a MessageMetadataType; the Optional lets an implementation
     * report that no route types are known.
     */
    Optional<Map<String, MessageMetadataType>> getRouteInputMessageTypes();

}
