// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api;

import org.mule.runtime.api.exception.MuleException;

public interface Injector {

  <T> T inject(T object) throws MuleException;
}
