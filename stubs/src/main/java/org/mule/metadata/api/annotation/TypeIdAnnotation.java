// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.annotation;

public record TypeIdAnnotation(String value) implements TypeAnnotation {
}
