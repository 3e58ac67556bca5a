// Stand-in for the Mule runtime's OAuth service: only what this project calls.
package org.mule.stubs.services.oauth;

import java.util.function.Supplier;

import org.mule.runtime.api.service.Service;

public class OAuthServiceProvider implements Supplier<Service> {

  @Override
  public Service get() {
    return new DietOAuthService();
  }
}
