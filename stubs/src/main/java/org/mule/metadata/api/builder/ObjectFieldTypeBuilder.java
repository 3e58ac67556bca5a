// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.builder;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectKeyType;

public class ObjectFieldTypeBuilder {

  private String key;
  private MetadataType value;
  private boolean required;

  public ObjectFieldTypeBuilder key(String key) {
    this.key = key;
    return this;
  }

  public ObjectFieldTypeBuilder value(MetadataType value) {
    this.value = value;
    return this;
  }

  public ObjectFieldTypeBuilder required() {
    required = true;
    return this;
  }

  public ObjectFieldType build() {
    return new ObjectFieldType(new ObjectKeyType(new QName(key)), value, required);
  }
}
