// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.lifecycle;

public interface LifecycleManager {

  String getCurrentPhase();
}
