// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectKeyType;

public class MessageMetadataTypeBuilder {

  private MetadataType payload;
  private MetadataType attributes;

  public MessageMetadataTypeBuilder payload(MetadataType payload) {
    this.payload = payload;
    return this;
  }

  public MessageMetadataTypeBuilder attributes(MetadataType attributes) {
    this.attributes = attributes;
    return this;
  }

  public MessageMetadataType build() {
    List<ObjectFieldType> fields = new ArrayList<>();
    addField(fields, "payload", payload);
    addField(fields, "attributes", attributes);
    return new DefaultMessageMetadataType(fields);
  }

  static void addField(List<ObjectFieldType> fields, String name, MetadataType value) {
    if (value != null) {
      fields.add(new ObjectFieldType(new ObjectKeyType(new QName(name)), value, false));
    }
  }
}
