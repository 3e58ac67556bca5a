/*
 * Holds a schema file name and its text together with the extension model they belong to; the
 * fields are set once in the constructor and only read afterwards, and toString shows the file
 * name and extension name.
 */
package org.mule.framework.internal.dsl.xml;

import com.mulesoft.mule.framework.api.dsl.xml.Schema;

import org.mule.runtime.api.meta.model.ExtensionModel;

public class DefaultSchema implements Schema {

  private final String filename;
  private final String content;
  private final ExtensionModel extensionModel;

  public DefaultSchema(String filename, String content, ExtensionModel extensionModel) {
    this.filename = filename;
    this.content = content;
    this.extensionModel = extensionModel;
  }

  @Override
  public String getFileName() {
    return filename;
  }

  @Override
  public String getContent() {
    return content;
  }

  @Override
  public ExtensionModel getExtensionModel() {
    return extensionModel;
  }

  @Override
  public String toString() {
    return "DefaultSchema{" +
        "filename: " + filename +
        ", extension: " + extensionModel.getName() +
        '}';
  }
}
