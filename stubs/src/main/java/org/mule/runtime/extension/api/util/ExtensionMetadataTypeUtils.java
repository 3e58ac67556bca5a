// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.util;

import java.util.Optional;

import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.MetadataType;

public final class ExtensionMetadataTypeUtils {

  public static Optional<String> getId(MetadataType type) {
    return type.getAnnotation(TypeIdAnnotation.class).map(TypeIdAnnotation::value);
  }
}
