// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

public enum BundleScope {
  COMPILE, PROVIDED, RUNTIME, TEST, SYSTEM
}
