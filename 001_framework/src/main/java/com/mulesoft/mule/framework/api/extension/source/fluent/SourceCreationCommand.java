package com.mulesoft.mule.framework.api.extension.source.fluent;

import com.mulesoft.mule.framework.api.extension.command.ComponentCommand;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;

/**
 * Describes a source of an extension to create.
 */
public interface SourceCreationCommand extends ComponentCommand<SourceCreationCommand> {

  /**
   * Sets the name of the source.
   */
  SourceCreationCommand source(String sourceName);

  SourceCreationCommand withBackPressureMode(BackPressureMode backPressureMode);

  /**
   * Polls with the given frequency.
   */
  SourceCreationCommand withFixedSchedulingStrategy(long frequency, TimeUnit timeUnit, long startDelay);

  /**
   * Polls as the given cron expression says.
   */
  SourceCreationCommand withCronSchedulingStrategy(String expression, String timeZone);

  /**
   * Gives the parameters of this command to the given {@link SourceParameterizer}.
   */
  void parameterize(SourceParameterizer parameterizer);

  String getSourceName();
}
