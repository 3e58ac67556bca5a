// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.event;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.core.internal.event.DefaultEventContext;

public interface CoreEvent extends Event {

  static CoreEvent nullEvent() {
    DefaultEventContext context = new DefaultEventContext();
    return () -> context;
  }
}
