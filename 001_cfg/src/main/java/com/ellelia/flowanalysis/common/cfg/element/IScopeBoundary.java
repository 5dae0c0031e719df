/*
 * Single-successor path element that marks the edge of a variable visibility scope.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;

public interface IScopeBoundary extends ISimpleFlowElement, IPathElement {

	public VariableVisibilityScope getScope();

}
