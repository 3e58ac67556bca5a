// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.utils;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.VoidType;

public final class MetadataTypeUtils {

  private MetadataTypeUtils() {
  }

  public static boolean isVoid(MetadataType metadataType) {
    return metadataType instanceof VoidType;
  }
}
