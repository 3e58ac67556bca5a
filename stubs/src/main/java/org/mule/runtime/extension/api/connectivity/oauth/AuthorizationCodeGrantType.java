// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.connectivity.oauth;

public class AuthorizationCodeGrantType implements OAuthGrantType {

  @Override
  public void accept(OAuthGrantTypeVisitor visitor) {
    visitor.visit(this);
  }
}
