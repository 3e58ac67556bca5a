// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.api.runtime.resolver;

import org.mule.runtime.api.el.BindingContext;

public class ValueResolvingContext {

  private final BindingContext bindingContext;

  public ValueResolvingContext(BindingContext bindingContext) {
    this.bindingContext = bindingContext;
  }

  public BindingContext getBindingContext() {
    return bindingContext;
  }
}
