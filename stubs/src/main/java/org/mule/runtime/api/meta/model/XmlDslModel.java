// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

public record XmlDslModel(String prefix, String namespace, String schemaLocation, String xsdFileName) {

  public String getPrefix() {
    return prefix;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }

  public String getXsdFileName() {
    return xsdFileName;
  }
}
