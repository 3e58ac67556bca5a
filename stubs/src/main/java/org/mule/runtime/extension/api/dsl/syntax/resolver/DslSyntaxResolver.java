// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.dsl.syntax.resolver;

import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.ExtensionModel;

public final class DslSyntaxResolver {

  private final ExtensionModel extensionModel;

  private DslSyntaxResolver(ExtensionModel extensionModel) {
    this.extensionModel = extensionModel;
  }

  public static DslSyntaxResolver getDefault(ExtensionModel extensionModel, DslResolvingContext context) {
    // The resolving context is ignored here, whereas the Mule runtime's resolver uses it to find
    // types from other extensions.
    return new DslSyntaxResolver(extensionModel);
  }

  public String getNamespace() {
    return extensionModel.getXmlDslModel().getNamespace();
  }

  public String getElementName(NamedObject model) {
    return hyphenated(model.getName());
  }

  public static String hyphenated(String name) {
    return name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
  }
}
