// Stand-in for the Mule runtime's APIkit metadata service: only what this project calls.
package org.mule.stubs.services.apikit;

import java.net.URI;
import java.util.Optional;
import java.util.function.Function;

import org.mule.runtime.apikit.metadata.api.Metadata;
import org.mule.runtime.apikit.metadata.api.MetadataBuilder;
import org.mule.runtime.apikit.metadata.api.MetadataService;
import org.mule.runtime.apikit.metadata.api.Notifier;
import org.mule.runtime.ast.api.ArtifactAst;

public class ApikitMetadataService implements MetadataService {

  @Override
  public String getName() {
    return "Apikit Metadata service";
  }

  @Override
  public MetadataBuilder getApikitMetadataBuilder() {
    return new MetadataBuilder() {

      @Override
      public MetadataBuilder withApplicationModel(ArtifactAst applicationModel) {
        return this;
      }

      @Override
      public MetadataBuilder withResourceLoader(Function<String, URI> resourceLoader) {
        return this;
      }

      @Override
      public MetadataBuilder withNotifier(Notifier notifier) {
        return this;
      }

      @Override
      public Metadata build() {
        // Every flow gets no metadata in this stub, unlike APIkit's service, which derives it from
        // the application's API specification.
        return flowName -> Optional.empty();
      }
    };
  }
}
