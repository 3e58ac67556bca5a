package com.mulesoft.mule.framework.api.dsl.xml;

import org.mule.runtime.api.meta.model.ExtensionModel;

/**
 * An XML schema of the Mule DSL.
 */
public interface Schema {

  String getFileName();

  String getContent();

  /**
   * @return the extension the schema describes
   */
  ExtensionModel getExtensionModel();
}
