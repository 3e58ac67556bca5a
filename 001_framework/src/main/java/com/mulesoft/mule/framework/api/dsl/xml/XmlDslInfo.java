package com.mulesoft.mule.framework.api.dsl.xml;

import java.util.Set;

import org.mule.runtime.api.meta.model.ExtensionModel;

/**
 * The XML schemas of the core and of the extensions of a {@link com.mulesoft.mule.framework.api.MuleFramework}.
 */
public interface XmlDslInfo {

  /**
   * @return the schemas of the given extension
   */
  Set<Schema> getExtensionSchema(ExtensionModel extensionModel);

  /**
   * @return the schemas of the Mule core
   */
  Set<Schema> getCoreSchemas();
}
