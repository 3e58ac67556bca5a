// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;

public record ValueProviderModel(String providerName, List<String> actingParameters) {
}
