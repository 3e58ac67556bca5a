// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api;

import org.mule.metadata.api.model.MetadataType;

public interface ClassTypeLoader {

  MetadataType load(Class<?> type);
}
