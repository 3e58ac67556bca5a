// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Stoppable {

  void stop() throws MuleException;
}
