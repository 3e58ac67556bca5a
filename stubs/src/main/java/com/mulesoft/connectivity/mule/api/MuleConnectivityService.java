// Stand-in for the Mule runtime's type of this name: only what this project calls.
package com.mulesoft.connectivity.mule.api;

import org.mule.runtime.api.service.Service;

public interface MuleConnectivityService extends Service {
}
