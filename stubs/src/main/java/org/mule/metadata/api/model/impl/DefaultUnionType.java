// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model.impl;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.UnionType;

public class DefaultUnionType extends BaseMetadataType implements UnionType {

  private final List<MetadataType> types;

  public DefaultUnionType(MetadataFormat format, Set<TypeAnnotation> annotations, List<MetadataType> types) {
    super(format, annotations);
    this.types = List.copyOf(types);
  }

  @Override
  public List<MetadataType> getTypes() {
    return types;
  }

  @Override
  public boolean equals(Object other) {
    return super.equals(other) && types.equals(((DefaultUnionType) other).types);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), types);
  }

  @Override
  public String toString() {
    return types.stream().map(String::valueOf).reduce((first, second) -> first + " | " + second).orElse("Nothing");
  }
}
