// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import java.util.function.Supplier;

import org.mule.metadata.message.api.MessageMetadataType;

public interface ScopeOutputMetadataContext {

  Supplier<MessageMetadataType> getScopeInputMessageType();

  Supplier<MessageMetadataType> getInnerChainOutputMessageType();
}
