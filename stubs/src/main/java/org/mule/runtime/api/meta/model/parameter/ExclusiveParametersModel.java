// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.Set;

public record ExclusiveParametersModel(Set<String> exclusiveParameterNames, boolean oneRequired) {
}
