// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.component.location;

import java.util.List;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface ComponentLocation {

  String getLocation();

  String getRootContainerName();

  List<LocationPart> getParts();

  TypedComponentIdentifier getComponentIdentifier();
}
