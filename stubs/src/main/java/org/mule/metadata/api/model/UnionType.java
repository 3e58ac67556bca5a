// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.util.List;

import org.mule.metadata.api.visitor.MetadataTypeVisitor;

public interface UnionType extends MetadataType {

  List<MetadataType> getTypes();

  @Override
  default void accept(MetadataTypeVisitor visitor) {
    visitor.visitUnion(this);
  }
}
