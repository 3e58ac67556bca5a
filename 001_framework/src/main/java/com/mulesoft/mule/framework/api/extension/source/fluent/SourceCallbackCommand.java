package com.mulesoft.mule.framework.api.extension.source.fluent;

/**
 * Describes the parameters of a source callback.
 */
public interface SourceCallbackCommand {

  SourceCallbackCommand withParameter(String parameterName, Object value);

  SourceCallbackCommand withParameter(String parameterGroup, String parameterName, Object value);
}
