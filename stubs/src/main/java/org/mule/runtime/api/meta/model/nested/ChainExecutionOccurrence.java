// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.nested;

public enum ChainExecutionOccurrence {

  ONCE, ONCE_OR_NONE, MULTIPLE_OR_NONE, UNKNOWN
}
