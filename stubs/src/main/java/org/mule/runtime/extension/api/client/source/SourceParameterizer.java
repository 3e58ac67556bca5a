// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client.source;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.client.params.ComponentParameterizer;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;

public interface SourceParameterizer extends ComponentParameterizer {

  void withBackPressureMode(BackPressureMode backPressureMode);

  void withFixedSchedulingStrategy(long frequency, TimeUnit timeUnit, long startDelay);

  void withCronSchedulingStrategy(String expression, String timeZone);
}
