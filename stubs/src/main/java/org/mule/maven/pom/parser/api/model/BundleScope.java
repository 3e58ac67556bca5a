// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.pom.parser.api.model;

public enum BundleScope {
  COMPILE, PROVIDED, RUNTIME, TEST, SYSTEM
}
