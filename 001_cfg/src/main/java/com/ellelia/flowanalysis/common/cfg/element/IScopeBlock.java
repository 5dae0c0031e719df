/*
 * Try block that is tied to a variable visibility scope.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;

public interface IScopeBlock extends ITryBlock {

	public VariableVisibilityScope getScope();
	
}
