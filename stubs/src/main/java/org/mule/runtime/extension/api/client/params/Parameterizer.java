// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.client.params;

public interface Parameterizer {

  void withParameter(String parameterName, Object value);

  void withParameter(String parameterGroup, String parameterName, Object value);
}
