// Stand-in for the Mule runtime's DataWeave service: only what this project calls.
package org.mule.stubs.services.weave;

import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;

public class ExpressionLanguageFactoryServiceProvider implements Supplier<Service> {

  @Override
  public Service get() {
    return new WeaveExpressionLanguageFactoryService();
  }
}
