// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.annotation;

import java.io.Serializable;

public interface TypeAnnotation extends Serializable {
}
