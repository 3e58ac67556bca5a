// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.impl.DefaultUnionType;

public class UnionTypeBuilder implements TypeBuilder<UnionType> {

  private final MetadataFormat format;
  private final List<MetadataType> types = new ArrayList<>();
  private boolean flattens;
  private boolean removesRepetitions;

  public UnionTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public UnionTypeBuilder of(MetadataType type) {
    types.add(type);
    return this;
  }

  public UnionTypeBuilder flattens() {
    flattens = true;
    return this;
  }

  public UnionTypeBuilder removesRepetitions() {
    removesRepetitions = true;
    return this;
  }

  @Override
  public UnionType build() {
    List<MetadataType> members = new ArrayList<>();
    for (MetadataType type : types) {
      for (MetadataType member : flattens && type instanceof UnionType ? ((UnionType) type).getTypes() : List.of(type)) {
        if (!removesRepetitions || !members.contains(member)) {
          members.add(member);
        }
      }
    }
    return new DefaultUnionType(format, Set.of(), members);
  }
}
