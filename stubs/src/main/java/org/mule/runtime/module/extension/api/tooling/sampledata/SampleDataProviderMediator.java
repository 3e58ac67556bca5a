// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.tooling.sampledata;

import java.util.function.Supplier;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;

public interface SampleDataProviderMediator {

  Message getSampleData(ParameterValueResolver parameters, Supplier<Object> connectionSupplier,
                        Supplier<Object> configurationSupplier)
      throws Exception;
}
