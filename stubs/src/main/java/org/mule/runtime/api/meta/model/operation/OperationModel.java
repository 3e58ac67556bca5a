// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.operation;

import org.mule.runtime.api.meta.model.ConnectableComponentModel;

public interface OperationModel extends ConnectableComponentModel {

  boolean isBlocking();

  ExecutionType getExecutionType();
}
