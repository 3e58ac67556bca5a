// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.tooling.value;

import java.util.Set;
import java.util.function.Supplier;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;

public interface ValueProviderMediator {

  Set<Value> getValues(String parameterName, ParameterValueResolver actingParameters, Supplier<Object> connectionSupplier,
                       Supplier<Object> configurationSupplier)
      throws Exception;
}
