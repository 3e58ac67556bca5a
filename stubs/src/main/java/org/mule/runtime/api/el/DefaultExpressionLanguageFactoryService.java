// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.el;

import org.mule.runtime.api.service.Service;

public interface DefaultExpressionLanguageFactoryService extends Service {

  ExpressionLanguage create();
}
