// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api;

import java.util.ArrayList;
import java.util.List;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;

public class MuleEventMetadataTypeBuilder {

  private final MessageMetadataTypeBuilder message = new MessageMetadataTypeBuilder();
  private final ObjectTypeBuilder variables = new BaseTypeBuilder(MetadataFormat.JAVA).objectType();
  private MetadataType error;

  public MessageMetadataTypeBuilder message() {
    return message;
  }

  public MuleEventMetadataTypeBuilder addVariable(String name, MetadataType type) {
    variables.addField().key(name).value(type);
    return this;
  }

  public MuleEventMetadataTypeBuilder error(MetadataType error) {
    this.error = error;
    return this;
  }

  public MuleEventMetadataType build() {
    List<ObjectFieldType> fields = new ArrayList<>();
    MessageMetadataTypeBuilder.addField(fields, "message", message.build());
    MessageMetadataTypeBuilder.addField(fields, "vars", variables.build());
    MessageMetadataTypeBuilder.addField(fields, "error", error);
    return new DefaultMuleEventMetadataType(fields);
  }
}
