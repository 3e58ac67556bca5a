// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NoImplement {
}
