// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;
import java.util.Map;

import org.mule.runtime.api.artifact.ArtifactType;

public interface ClassLoaderConfigurationLoader {

  ClassLoaderConfiguration load(File artifactFolder, Map<String, Object> attributes, ArtifactType artifactType)
      throws InvalidDescriptorLoaderException;
}
