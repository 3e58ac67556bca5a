// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;

public interface MetadataType extends Serializable {

  Set<TypeAnnotation> getAnnotations();

  default <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotationType) {
    return getAnnotations().stream().filter(annotationType::isInstance).map(annotationType::cast).findFirst();
  }
}
