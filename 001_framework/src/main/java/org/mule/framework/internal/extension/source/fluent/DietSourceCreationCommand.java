/*
 * Builds a request to create a named source. source(String) sets the name, the scheduling and
 * back-pressure methods wrap their settings as consumers of a SourceParameterizer, and
 * parameterize hands the target parameterizer to the base-class logic. source must be called
 * before getSourceName.
 */
package org.mule.framework.internal.extension.source.fluent;

import com.mulesoft.mule.framework.api.extension.source.fluent.SourceCreationCommand;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.mule.framework.internal.InternalMuleFramework;
import org.mule.framework.internal.extension.BaseComponentCommand;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.client.params.ComponentParameterizer;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;

public class DietSourceCreationCommand extends BaseComponentCommand<SourceCreationCommand> implements SourceCreationCommand {

  public DietSourceCreationCommand(InternalMuleFramework muleFramework) {
    super(muleFramework);
  }

  @Override
  public SourceCreationCommand source(String sourceName) {
    return setComponentName(sourceName);
  }

  @Override
  public SourceCreationCommand withBackPressureMode(BackPressureMode backPressureMode) {
    // Each setting is captured in a lambda instead of being applied now, because no parameterizer
    // exists at this point.
    return apply(p -> p.withBackPressureMode(backPressureMode));
  }

  @Override
  public SourceCreationCommand withFixedSchedulingStrategy(long frequency, TimeUnit timeUnit, long startDelay) {
    return apply(p -> p.withFixedSchedulingStrategy(frequency, timeUnit, startDelay));
  }

  @Override
  public SourceCreationCommand withCronSchedulingStrategy(String expression, String timeZone) {
    // The cron expression and time zone are passed along unchecked, so a bad value can only fail
    // later, when the consumer runs.
    return apply(p -> p.withCronSchedulingStrategy(expression, timeZone));
  }

  @Override
  public void parameterize(SourceParameterizer parameterizer) {
    applyCommands(parameterizer);
  }

  @Override
  public String getSourceName() {
    Preconditions.checkState(componentName != null, "Incomplete request. source(String) method must be invoked.");
    return componentName;
  }

  /**
   * Java generics forbid casting Consumer<SourceParameterizer> straight to
   * Consumer<ComponentParameterizer>, so the cast goes through the raw type. It is unchecked, and
   * a parameterizer of the wrong type would only show up as a ClassCastException when the consumer
   * runs.
   */
  private SourceCreationCommand apply(Consumer<SourceParameterizer> command) {
    return command((Consumer<ComponentParameterizer>) (Consumer) command);
  }
}
