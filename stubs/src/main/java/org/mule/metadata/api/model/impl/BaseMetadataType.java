// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model.impl;

import java.util.Objects;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public abstract class BaseMetadataType implements MetadataType {

  private final MetadataFormat format;
  private final Set<TypeAnnotation> annotations;

  protected BaseMetadataType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    this.format = format;
    this.annotations = Set.copyOf(annotations);
  }

  @Override
  public Set<TypeAnnotation> getAnnotations() {
    return annotations;
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && format.equals(((BaseMetadataType) other).format)
        && annotations.equals(((BaseMetadataType) other).annotations);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), format, annotations);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName().replace("Default", "");
  }
}
