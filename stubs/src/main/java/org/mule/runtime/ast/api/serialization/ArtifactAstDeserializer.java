// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ArtifactAst;

public interface ArtifactAstDeserializer {

  ArtifactAst deserialize(InputStream artifactAstInputStream, Function<String, ExtensionModel> extensionModelResolver)
      throws IOException;
}
