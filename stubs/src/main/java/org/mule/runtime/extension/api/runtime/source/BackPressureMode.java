// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.runtime.source;

public enum BackPressureMode {
  WAIT, FAIL, DROP
}
