// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.module.soapkit.metadata.api;

import java.net.URL;
import java.util.Optional;
import java.util.function.Function;

import org.mule.metadata.api.model.FunctionType;
import org.mule.runtime.ast.api.ArtifactAst;

public class Metadata {

  private Metadata() {}

  /**
   * This stub returns empty for every flow, whereas the SOAPKit class can return a flow's function
   * type.
   */
  public Optional<FunctionType> getMetadataForFlow(String flowName) {
    return Optional.empty();
  }

  public static class Builder {

    public Builder withApplicationModel(ArtifactAst applicationModel) {
      return this;
    }

    public Builder withResourceLoader(Function<String, URL> resourceLoader) {
      return this;
    }

    public Builder withNotifier(Notifier notifier) {
      return this;
    }

    public Metadata build() {
      return new Metadata();
    }
  }
}
