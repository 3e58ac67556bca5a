/*
 * Builds a request to run a named operation: operation(String) sets the name, getOperationName
 * reads it back, and parameterize hands the target parameterizer to the shared base-class logic.
 * operation must be called before getOperationName, or the state check fails.
 */
package org.mule.framework.internal.extension.operation.fluent;

import com.mulesoft.mule.framework.api.extension.operation.fluent.OperationCommand;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.BaseComponentCommand;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.client.OperationParameterizer;

public class DietOperationCommand extends BaseComponentCommand<OperationCommand> implements OperationCommand {

  public DietOperationCommand(InternalMuleFramework muleFramework) {
    super(muleFramework);
  }

  @Override
  public OperationCommand operation(String operationName) {
    // The base class's result is returned as-is, so the call can be chained with other command
    // methods.
    return setComponentName(operationName);
  }

  @Override
  public String getOperationName() {
    Preconditions.checkState(componentName != null, "Incomplete request. operation(String) method must be invoked.");
    return componentName;
  }

  @Override
  public void parameterize(OperationParameterizer parameterizer) {
    applyCommands(parameterizer);
  }
}
