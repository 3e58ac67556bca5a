/*
 * Supplies a propagation context for resolutions that carry no type data between components. Every
 * getter reports absence, through an empty Optional or the NO_OP parameter resolver, and both
 * setters discard their argument. So a getter called after a setter still returns empty. Having no
 * state, one instance serves every caller through getInstance, and the constructor is private to
 * keep it single.
 */
package org.mule.framework.internal.tooling.type.resolution;

import java.util.Map;
import java.util.Optional;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.metadata.descriptor.RouterInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ScopeInputMetadataDescriptor;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;

/**
 * Class defining a null object for {@link TypeResolutionPropagationContext}
 *
 */
public final class NullTypeResolutionPropagationContext implements TypeResolutionPropagationContext {

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final NullTypeResolutionPropagationContext INSTANCE = new NullTypeResolutionPropagationContext();

    public static TypeResolutionPropagationContext getInstance() {
        return INSTANCE;
    }

    private NullTypeResolutionPropagationContext() {
    }

    @Override
    public PropagatedParameterTypeResolver getPropagatedParameterTypeResolver() {
        // Returns the runtime's no-op resolver rather than null, so callers can use the result
        // without a null check.
        return PropagatedParameterTypeResolver.NO_OP;
    }

    @Override
    public Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext() {
        return Optional.empty();
    }

    /**
     * The descriptor is dropped, so getScopeChainInputMessageType stays empty.
     */
    @Override
    public void setScopeInnerChainInput(ScopeInputMetadataDescriptor scopeInputMetadataDescriptor) {
        // noop
    }

    @Override
    public Optional<MessageMetadataType> getScopeChainInputMessageType() {
        return Optional.empty();
    }

    @Override
    public Optional<RouterOutputMetadataContext> getRouterOutputMetadataContext() {
        return Optional.empty();
    }

    /**
     * The descriptor is dropped, so getRouteInputMessageTypes stays empty.
     */
    @Override
    public void setRouterInnerChainInput(RouterInputMetadataDescriptor routerInputMetadataDescriptor) {
        // noop
    }

    @Override
    public Optional<Map<String, MessageMetadataType>> getRouteInputMessageTypes() {
        return Optional.empty();
    }
}
