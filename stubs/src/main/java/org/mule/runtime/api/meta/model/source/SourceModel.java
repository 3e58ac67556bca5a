// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.source;

import java.util.Optional;

import org.mule.runtime.api.meta.model.ConnectableComponentModel;

public interface SourceModel extends ConnectableComponentModel {

  boolean hasResponse();

  boolean runsOnPrimaryNodeOnly();

  Optional<SourceCallbackModel> getSuccessCallback();

  Optional<SourceCallbackModel> getErrorCallback();

  Optional<SourceCallbackModel> getTerminateCallback();
}
