// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client;

import org.mule.runtime.extension.api.client.params.ComponentParameterizer;

public interface OperationParameterizer extends ComponentParameterizer {
}
