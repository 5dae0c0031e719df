/*
 * Lookups that replace mutable flow graph parts with read-only counterparts shared across one
 * conversion: elements, element and expression arrays, scopes, exception blocks and source
 * locations.
 */
package com.ellelia.flowanalysis.common.cfg.element.storage;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;

public interface IFAElementsStorage {
	
	public IControlFlowElement getCFE(IControlFlowElement source);
	
	/**
	 * The implementation shown keeps the input array's component type, so callers may cast the
	 * result back to it.
	 */
	public IControlFlowElement[] getElements(IControlFlowElement[] aSourceElements);
	
	public ISimpleExpression[] getSimpleExpressions(ISimpleExpression[] aSimpleExpressions);

	public VariableVisibilityScope getOptimizedScope(VariableVisibilityScope scope);
	
	public IExceptionBlock getExceptionBlock(IExceptionBlock source);
	
	public SourceLocation compact(SourceLocation source);
}
