// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.message.api.el;

import java.util.Map;

import org.mule.metadata.api.model.MetadataType;

public record ModuleDefinition(String name, Map<String, MetadataType> declarations) {
}
