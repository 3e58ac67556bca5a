// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata.resolving;

public enum FailureCode {

  NO_DYNAMIC_METADATA_AVAILABLE, INVALID_METADATA_KEY, UNKNOWN
}
