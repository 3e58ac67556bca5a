// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.ast;

import java.util.Set;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.xml.AstXmlParser;

public interface AstXmlParserSupplier {

  AstXmlParser getParser(Set<ExtensionModel> extensions, boolean disableValidations);
}
