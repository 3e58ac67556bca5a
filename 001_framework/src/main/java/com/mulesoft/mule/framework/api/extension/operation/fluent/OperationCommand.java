package com.mulesoft.mule.framework.api.extension.operation.fluent;

import com.mulesoft.mule.framework.api.extension.command.ComponentCommand;

import org.mule.runtime.extension.api.client.OperationParameterizer;

/**
 * Describes an operation of an extension to execute.
 */
public interface OperationCommand extends ComponentCommand<OperationCommand> {

  /**
   * Sets the name of the operation.
   */
  OperationCommand operation(String operationName);

  String getOperationName();

  /**
   * Gives the parameters of this command to the given {@link OperationParameterizer}.
   */
  void parameterize(OperationParameterizer parameterizer);
}
