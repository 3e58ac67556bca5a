// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api;

import java.util.List;
import java.util.Set;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectType;

class DefaultMessageMetadataType extends DefaultObjectType implements MessageMetadataType {

  DefaultMessageMetadataType(List<ObjectFieldType> fields) {
    super(MetadataFormat.JAVA, Set.of(), fields, false);
  }
}
