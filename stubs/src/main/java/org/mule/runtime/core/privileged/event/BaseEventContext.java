// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.privileged.event;

import org.mule.runtime.api.event.EventContext;

public interface BaseEventContext extends EventContext {

  void success();
}
