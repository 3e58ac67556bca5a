// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.meta.model;

import java.util.List;

import org.mule.runtime.api.meta.model.nested.NestableElementModel;

public interface ComposableModel {

  List<? extends NestableElementModel> getNestedComponents();
}
