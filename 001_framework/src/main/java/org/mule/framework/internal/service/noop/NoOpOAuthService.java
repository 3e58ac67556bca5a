/*
 * OAuthService that only reports a fixed name and declares no other methods.
 */
package org.mule.framework.internal.service.noop;

import org.mule.runtime.oauth.api.OAuthService;

public class NoOpOAuthService implements OAuthService {

  @Override
  public String getName() {
    return "NoOpOAuthService";
  }
}
