// Stand-in for the Mule runtime's DataWeave service: only what this project calls.
package org.mule.stubs.services.weave;

import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.el.ExpressionLanguage;

public class WeaveExpressionLanguageFactoryService implements DefaultExpressionLanguageFactoryService {

  @Override
  public String getName() {
    return "DataWeave service";
  }

  @Override
  public ExpressionLanguage create() {
    return new WeaveExpressionLanguage();
  }
}
