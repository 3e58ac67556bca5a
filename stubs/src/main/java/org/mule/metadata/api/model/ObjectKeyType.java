// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.io.Serializable;

import javax.xml.namespace.QName;

public record ObjectKeyType(QName name) implements Serializable {

  public QName getName() {
    return name;
  }
}
