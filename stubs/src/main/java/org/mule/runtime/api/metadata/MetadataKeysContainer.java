// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public record MetadataKeysContainer(Map<String, Set<MetadataKey>> keysByCategory) implements Serializable {
}
