// Stand-in for the Mule runtime's OAuth service: only what this project calls.
package org.mule.stubs.services.oauth;

import org.mule.runtime.oauth.api.OAuthService;

public class DietOAuthService implements OAuthService {

  @Override
  public String getName() {
    return "OAUTH EE service";
  }
}
