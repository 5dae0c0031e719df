/*
 * Abstract base for scopes holding a method's local variables; unlike parameter scopes, subclasses
 * must accept a whole replacement member list through setMembers.
 */
package com.ellelia.flowanalysis.common.cfg.expression.scope;

import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public abstract class LocalScope extends VariableVisibilityScope {

	// Members
	private static final long serialVersionUID = 1L;

	// for reading from CFG format
	protected LocalScope()
	{
	}

	protected LocalScope(IModelMethod localsContainer, VariableVisibilityScope enclosingScope)
	{
		super(localsContainer, enclosingScope);
	}
	
	public abstract void setMembers(IScopedVariable[] aVariables);
}
