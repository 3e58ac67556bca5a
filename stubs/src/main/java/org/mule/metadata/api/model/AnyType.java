// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import org.mule.metadata.api.visitor.MetadataTypeVisitor;

public interface AnyType extends MetadataType {

  @Override
  default void accept(MetadataTypeVisitor visitor) {
    visitor.visitAnyType(this);
  }
}
