// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.connection;

import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface ConnectionProviderModel extends ParameterizedModel, EnrichableModel {

  boolean supportsConnectivityTesting();
}
