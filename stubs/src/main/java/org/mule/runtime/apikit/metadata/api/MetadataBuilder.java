// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.apikit.metadata.api;

import java.net.URI;
import java.util.function.Function;

import org.mule.runtime.ast.api.ArtifactAst;

public interface MetadataBuilder {

  MetadataBuilder withApplicationModel(ArtifactAst applicationModel);

  MetadataBuilder withResourceLoader(Function<String, URI> resourceLoader);

  MetadataBuilder withNotifier(Notifier notifier);

  Metadata build();
}
