// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.connectivity.oauth;

public interface OAuthGrantTypeVisitor {

  void visit(AuthorizationCodeGrantType grantType);

  void visit(ClientCredentialsGrantType grantType);

  void visit(PlatformManagedOAuthGrantType grantType);
}
