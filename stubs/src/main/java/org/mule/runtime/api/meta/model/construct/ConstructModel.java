// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model.construct;

import org.mule.runtime.api.meta.model.ComponentModel;

public interface ConstructModel extends ComponentModel {
}
