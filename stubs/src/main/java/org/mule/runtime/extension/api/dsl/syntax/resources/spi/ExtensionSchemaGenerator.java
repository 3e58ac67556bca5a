// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.dsl.syntax.resources.spi;

import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;

public interface ExtensionSchemaGenerator {

  String generate(ExtensionModel extensionModel, DslResolvingContext context);
}
