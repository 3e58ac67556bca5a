// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;

public interface MessageMetadataType extends ObjectType {

  static MessageMetadataTypeBuilder builder() {
    return new MessageMetadataTypeBuilder();
  }

  default Optional<MetadataType> getPayloadType() {
    return getFieldByName("payload").map(ObjectFieldType::getValue);
  }

  default Optional<MetadataType> getAttributesType() {
    return getFieldByName("attributes").map(ObjectFieldType::getValue);
  }
}
