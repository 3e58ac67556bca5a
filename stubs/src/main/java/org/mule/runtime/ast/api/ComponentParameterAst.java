// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

public interface ComponentParameterAst {

  <T> Either<String, T> getValue();

  ParameterModel getModel();

  ParameterGroupModel getGroupModel();

  boolean isDefaultValue();
}
