// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;

public interface MuleEventMetadataType extends ObjectType {

  default MessageMetadataType getMessageType() {
    return (MessageMetadataType) getFieldByName("message").get().getValue();
  }

  default ObjectType getVariables() {
    return (ObjectType) getFieldByName("vars").get().getValue();
  }

  default Optional<MetadataType> getErrorType() {
    return getFieldByName("error").map(ObjectFieldType::getValue);
  }
}
