// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.apikit.metadata.api;

public interface Notifier {

  void error(String message);

  void warn(String message);

  void info(String message);

  void debug(String message);
}
