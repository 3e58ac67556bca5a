// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultStringType extends BaseMetadataType implements StringType {

  public DefaultStringType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
