// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import org.mule.metadata.api.visitor.MetadataTypeVisitor;

public interface ArrayType extends MetadataType {

  MetadataType getType();

  @Override
  default void accept(MetadataTypeVisitor visitor) {
    visitor.visitArrayType(this);
  }
}
