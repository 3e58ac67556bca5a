// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.artifact;

import java.util.Optional;

public interface Registry {

  <T> Optional<T> lookupByType(Class<T> type);
}
