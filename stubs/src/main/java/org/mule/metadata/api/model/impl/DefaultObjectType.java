// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model.impl;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;

public class DefaultObjectType extends BaseMetadataType implements ObjectType {

  private final List<ObjectFieldType> fields;
  private final boolean open;

  public DefaultObjectType(MetadataFormat format, Set<TypeAnnotation> annotations, List<ObjectFieldType> fields,
      boolean open) {
    super(format, annotations);
    this.fields = List.copyOf(fields);
    this.open = open;
  }

  @Override
  public Collection<ObjectFieldType> getFields() {
    return fields;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public boolean equals(Object other) {
    return super.equals(other) && fields.equals(((DefaultObjectType) other).fields)
        && open == ((DefaultObjectType) other).open;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fields, open);
  }

  @Override
  public String toString() {
    return "{" + fields.stream().map(field -> field.getKey().getName().getLocalPart() + ": " + field.getValue())
        .reduce((first, second) -> first + ", " + second).orElse("") + "}";
  }
}
