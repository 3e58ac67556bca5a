/*
 * Adds two resolveComponentTypes overloads to the public session that also take a
 * TypeResolutionPropagationContext and a TypeOverrideKey. One names the configuration through an
 * optional ConfigurationHandler and the other through a configuration instance name. The two
 * default overloads drop the context argument and forward to these with the shared
 * NullTypeResolutionPropagationContext, so an implementer only writes the four-argument versions.
 * Every overload can fail with MetadataResolvingException or ConnectionException.
 */
package org.mule.framework.internal.tooling.type.resolution;

import com.mulesoft.mule.framework.api.extension.config.ConfigurationHandler;
import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;
import com.mulesoft.mule.framework.api.tooling.type.resolution.TypeResolutionSession;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.parameterization.ComponentParameterization;

/**
 * Interface for defining type resolution session.
 * A session is a set of type resolution operations done in the context of a common execution.
 * A session is meant to be reused while the dependencies are not changed.
 *
 */
public interface InternalTypeResolutionSession extends TypeResolutionSession {

    <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(ComponentParameterization<T> parameterization,
                                                                                                      Optional<ConfigurationHandler> configurationInstanceMaybe,
                                                                                                      TypeResolutionPropagationContext propagationContext, TypeOverrideKey typeOverrideKey)
            throws MetadataResolvingException, ConnectionException;


    <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(ComponentParameterization<T> parameterization,
                                                                                                      String configurationInstanceName,
                                                                                                      TypeResolutionPropagationContext propagationContext, TypeOverrideKey typeOverrideKey)
            throws MetadataResolvingException, ConnectionException;

    /**
     * Convenience form for callers with no scope or router types to pass along; it resolves
     * exactly like the context-taking overload given a context whose getters all report absence.
     */
    default <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(ComponentParameterization<T> parameterization,
                                                                                                              Optional<ConfigurationHandler> configurationInstanceMaybe, TypeOverrideKey typeOverrideKey)
            throws MetadataResolvingException, ConnectionException {
        // The singleton is stateless, so sharing it across calls and threads carries no type data
        // between them.
        return resolveComponentTypes(parameterization, configurationInstanceMaybe, NullTypeResolutionPropagationContext.getInstance(), typeOverrideKey);
    }


    /**
     * Same forwarding as above, for callers that hold only the configuration instance name rather
     * than a handler.
     */
    default <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(ComponentParameterization<T> parameterization, String configurationInstanceName, TypeOverrideKey typeOverrideKey)
            throws MetadataResolvingException, ConnectionException {
        return resolveComponentTypes(parameterization, configurationInstanceName, NullTypeResolutionPropagationContext.getInstance(), typeOverrideKey);
    }

}
