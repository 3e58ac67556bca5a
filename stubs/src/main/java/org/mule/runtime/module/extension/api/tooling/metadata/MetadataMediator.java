// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.tooling.metadata;

import java.util.function.Supplier;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeysContainer;
import org.mule.runtime.api.metadata.descriptor.InputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.OutputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.RouterInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ScopeInputMetadataDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;

public interface MetadataMediator {

  MetadataResult<MetadataKeysContainer> getMetadataKeys(MetadataContext context, ParameterValueResolver parameterValueResolver)
      throws MuleException;

  MetadataResult<InputMetadataDescriptor> getInputMetadata(MetadataContext context, MetadataKey key);

  MetadataResult<OutputMetadataDescriptor> getOutputMetadata(MetadataContext context, MetadataKey key);

  MetadataResult<ScopeInputMetadataDescriptor> getScopeInputMetadata(MetadataContext context, MetadataKey key,
                                                                     Supplier<MessageMetadataType> scopeInputMessageType,
                                                                     PropagatedParameterTypeResolver propagatedParameterTypeResolver);

  MetadataResult<RouterInputMetadataDescriptor> getRouterInputMetadata(MetadataContext context, MetadataKey key,
                                                                       Supplier<MessageMetadataType> routerInputMessageType,
                                                                       PropagatedParameterTypeResolver propagatedParameterTypeResolver);
}
