// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.connectivity.oauth;

public interface OAuthGrantType {

  void accept(OAuthGrantTypeVisitor visitor);
}
