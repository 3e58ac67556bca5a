// Stand-in for the Mule runtime's type of this name: only what this project calls.
package com.mulesoft.mule.runtime.core.api.streaming;

import org.mule.runtime.core.api.streaming.StreamingManager;

public final class EEStreamingManagerConfigurator {

  public static StreamingManager createEEStreamingManager() {
    // The returned manager overrides nothing, unlike the runtime's, which builds a configured
    // enterprise streaming manager.
    return new StreamingManager() {};
  }
}
