// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model.impl;

import java.util.Objects;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultArrayType extends BaseMetadataType implements ArrayType {

  private final MetadataType type;

  public DefaultArrayType(MetadataFormat format, Set<TypeAnnotation> annotations, MetadataType type) {
    super(format, annotations);
    this.type = type;
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public boolean equals(Object other) {
    return super.equals(other) && Objects.equals(type, ((DefaultArrayType) other).type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), type);
  }

  @Override
  public String toString() {
    return "Array<" + type + ">";
  }
}
