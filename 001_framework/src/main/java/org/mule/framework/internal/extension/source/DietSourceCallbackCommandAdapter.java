/*
 * Presents the runtime's SourceCallbackParameterizer as the framework's SourceCallbackCommand by
 * forwarding each parameter call to the one delegate it holds.
 */
package org.mule.framework.internal.extension.source;

import com.mulesoft.mule.framework.api.extension.source.fluent.SourceCallbackCommand;

import org.mule.runtime.extension.api.client.source.SourceCallbackParameterizer;

class DietSourceCallbackCommandAdapter implements SourceCallbackCommand {

  private final SourceCallbackParameterizer delegate;

  DietSourceCallbackCommandAdapter(SourceCallbackParameterizer delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns this adapter rather than anything from the delegate, so chained calls stay on the
   * framework type.
   */
  @Override
  public SourceCallbackCommand withParameter(String parameterName, Object value) {
    delegate.withParameter(parameterName, value);
    return this;
  }

  @Override
  public SourceCallbackCommand withParameter(String parameterGroup, String parameterName, Object value) {
    delegate.withParameter(parameterGroup, parameterName, value);
    return this;
  }
}
