// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.internal.event;

import org.mule.runtime.core.privileged.event.BaseEventContext;

public class DefaultEventContext implements BaseEventContext {

  @Override
  public void success() {}
}
