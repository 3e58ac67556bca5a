/*
 * Supplies a scope's input message type from fixed payload and attributes types, and computes the
 * inner chain's output by applying the given propagator to an inner chain input that must be set
 * before the output is first requested.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import java.util.function.Function;
import java.util.function.Supplier;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.util.LazyValue;

/**
 * Implementation of {@link ScopeOutputMetadataContext} for the CFG
 */
public class CFGScopeMetadataContext implements ScopeOutputMetadataContext {

  private final MetadataType input;
  private final MetadataType inputAttributes;
  /**
   * LazyValue computes this once, so calling setInnerChainInput after the first get does not
   * change the cached output.
   */
  private final LazyValue<MessageMetadataType> innerChainOutput;

  private MessageMetadataType innerChainInput;

  public CFGScopeMetadataContext(Function<MessageMetadataType, MessageMetadataType> propagator, MetadataType input,
                                 MetadataType inputAttributes) {
    this.input = input;
    this.inputAttributes = inputAttributes;
    // The field is read when the value is first requested, not at construction, so the input can
    // be set later; if it is still null then, an IllegalStateException is thrown.
    this.innerChainOutput = new LazyValue<>(() -> {
      if (innerChainInput == null) {
        throw new IllegalStateException("Chain input metadata not available for propagation");
      }
      return propagator.apply(innerChainInput);
    });
  }

  public Supplier<MessageMetadataType> getInnerChainOutputMessageType() {
    return innerChainOutput;
  }

  @Override
  public Supplier<MessageMetadataType> getScopeInputMessageType() {
    // Builds a new message type on each call from the constructor's payload and attributes types.
    return () -> MessageMetadataType.builder().payload(input).attributes(inputAttributes).build();
  }

  public void setInnerChainInput(MessageMetadataType innerChainInput) {
    this.innerChainInput = innerChainInput;
  }

  public MessageMetadataType getInnerChainInput() {
    return innerChainInput;
  }
}
