// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

public interface BooleanType extends MetadataType {
}
