// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client.source;

public interface SourceHandler {

  void start();

  void stop();

  void dispose();
}
