// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.builder;

import java.util.Set;

import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultArrayType;

public class ArrayTypeBuilder implements TypeBuilder<ArrayType> {

  private final MetadataFormat format;
  private MetadataType type;

  public ArrayTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public ArrayTypeBuilder of(MetadataType type) {
    this.type = type;
    return this;
  }

  @Override
  public ArrayType build() {
    return new DefaultArrayType(format, Set.of(), type);
  }
}
