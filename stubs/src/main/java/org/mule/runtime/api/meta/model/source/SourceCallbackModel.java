// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.source;

import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface SourceCallbackModel extends ParameterizedModel {
}
