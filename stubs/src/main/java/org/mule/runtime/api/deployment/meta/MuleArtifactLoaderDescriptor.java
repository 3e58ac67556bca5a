// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

import java.util.Map;

public final class MuleArtifactLoaderDescriptor {

  public MuleArtifactLoaderDescriptor(String id, Map<String, Object> attributes) {
  }
}
